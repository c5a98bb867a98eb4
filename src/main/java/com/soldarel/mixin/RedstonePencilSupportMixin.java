/*
 * Forwards every server block state change, with its position and its old and new states, to
 * RedstonePencilWorld before the level's own handling runs.
 */
package com.soldarel.mixin;

import com.soldarel.content.pencil.redstone.RedstonePencilWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class RedstonePencilSupportMixin {
    /**
     * Because this is placed at HEAD, RedstonePencilWorld sees each change before the rest of
     * onBlockStateChange runs for that position.
     */
    @Inject(method = "onBlockStateChange", at = @At("HEAD"))
    private void soldarel$paintedBlockChanged(BlockPos pos, BlockState previous, BlockState next, CallbackInfo info) {
        RedstonePencilWorld.blockChanged((ServerLevel) (Object) this, pos, previous, next);
    }
}
