/*
 * Cancels the batched drawing of a block whenever ClientCamouflageVisibility says the local player
 * should not see that position, so the block adds no geometry to the chunk mesh being built.
 */
package com.soldarel.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.soldarel.client.ClientCamouflageVisibility;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** In first person a camouflaged player does not see the blocks of its own camouflage. */
@Mixin(BlockRenderDispatcher.class)
public abstract class CamouflageBlockRenderMixin {
    @Inject(method = "renderBatched(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/BlockAndTintGetter;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;Lnet/neoforged/neoforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V",
            at = @At("HEAD"), cancellable = true)
    private void soldarel$hideOwnCamouflage(CallbackInfo ci, @Local(argsOnly = true) BlockPos pos) {
        if (ClientCamouflageVisibility.shouldHideForLocalPlayer(pos)) ci.cancel();
    }
}
