// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Unlike the game's class, this extends Block directly and carries no DyeColor.
 */
public class WallBannerBlock extends Block {
    public static final MapCodec<WallBannerBlock> CODEC = simpleCodec(WallBannerBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public WallBannerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends WallBannerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
