// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    private final DyeColor baseColor;
    /**
     * Never loaded from saved data in this stub, unlike Minecraft.
     */
    private BannerPatternLayers patterns = BannerPatternLayers.EMPTY;

    public BannerBlockEntity(BlockPos pos, BlockState blockState, DyeColor baseColor) {
        super(BlockEntityType.BANNER, pos, blockState);
        this.baseColor = baseColor;
    }

    public DyeColor getBaseColor() {
        return baseColor;
    }

    public BannerPatternLayers getPatterns() {
        return patterns;
    }
}
