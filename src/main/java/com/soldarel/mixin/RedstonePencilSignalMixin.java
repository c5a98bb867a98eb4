/*
 * Raises the signal reported by air and polished diorite to whatever RedstonePencilWorld computes
 * for that position and side, and never lowers it. All other block states keep the vanilla value.
 */
package com.soldarel.mixin;

import com.soldarel.content.pencil.redstone.RedstonePencilWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class RedstonePencilSignalMixin {
    @Inject(method = "getSignal", at = @At("RETURN"), cancellable = true)
    private void soldarel$paintedSignal(BlockGetter view, BlockPos pos, Direction fromReceiver,
                                           CallbackInfoReturnable<Integer> result) {
        BlockState state = (BlockState) (Object) this;
        boolean air = state.isAir();
        // Every other state returns early with its vanilla signal. The air flag is passed on so
        // the lookup can tell the two cases apart.
        if (!air && !state.is(Blocks.POLISHED_DIORITE)) return;
        int signal = RedstonePencilWorld.signal(view, pos, fromReceiver, air);
        // Keeps the larger of the two values: a vanilla 15 beats a painted 7, and a painted 7
        // beats a vanilla 0.
        if (signal > result.getReturnValueI()) result.setReturnValue(signal);
    }
}
