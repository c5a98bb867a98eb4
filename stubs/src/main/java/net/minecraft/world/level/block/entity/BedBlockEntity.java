// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

public class BedBlockEntity extends BlockEntity {
    private final DyeColor color;

    public BedBlockEntity(BlockPos pos, BlockState blockState, DyeColor color) {
        super(BlockEntityType.BED, pos, blockState);
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }
}
