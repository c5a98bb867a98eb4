// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FallingBlock extends Block implements Fallable {
    public FallingBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends FallingBlock> codec();

    public static boolean isFree(BlockState state) {
        // Unlike the game, liquid states do not count as free here.
        return state.isAir() || state.is(BlockTags.FIRE) || state.canBeReplaced();
    }
}
