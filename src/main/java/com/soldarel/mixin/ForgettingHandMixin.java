/*
 * Fades or hides a player's first-person arm and held item as ForgettingClient decides. At the
 * start of renderArmWithItem, the buffer source argument is replaced by the one
 * ForgettingClient.fading returns. When the player's alpha is zero or lower, the whole arm render
 * is cancelled.
 */
package com.soldarel.mixin;

import com.soldarel.client.ForgettingClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public class ForgettingHandMixin {

    @ModifyVariable(method = "renderArmWithItem", at = @At("HEAD"), argsOnly = true)
    private MultiBufferSource soldarel$fadeHand(
            MultiBufferSource buffers,
            AbstractClientPlayer player,
            float partialTick,
            float pitch,
            InteractionHand hand,
            float swingProgress,
            ItemStack item,
            float equipProgress,
            PoseStack pose,
            MultiBufferSource wrappedBuffers,
            int light) {
        return ForgettingClient.fading(buffers, player);
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void soldarel$vanishHand(
            AbstractClientPlayer player,
            float partialTick,
            float pitch,
            InteractionHand hand,
            float swingProgress,
            ItemStack item,
            float equipProgress,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            CallbackInfo callback
    ) {
        // An alpha at or below zero skips the arm and item entirely instead of drawing them fully
        // transparent.
        if (ForgettingClient.alpha(player) <= 0.0F) {
            callback.cancel();
        }
    }
}
