/*
 * Skips drawing held items for entities that AwardCinema.suppressHands picks out.
 */
package com.soldarel.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.soldarel.client.awards.AwardCinema;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Giver, receiver and clapping onlookers of an award ceremony show no held items. */
@Mixin(ItemInHandLayer.class)
public abstract class AwardHandsMixin {
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void soldarel$ceremonyHands(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
            HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        // renderArmWithItem runs once per arm, so cancelling at its start hides whatever that arm
        // holds, in both hands alike, without touching the stack or the entity. Any entity that is
        // not flagged renders as usual, and the check runs on every call for each entity drawn
        // with this layer.
        if (AwardCinema.suppressHands(entity)) ci.cancel();
    }
}
