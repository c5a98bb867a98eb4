/*
 * Adds an extra yaw spin after vanilla sets up a living entity's body rotations. Because it is
 * multiplied onto the pose stack, the spin composes with the existing body yaw instead of
 * replacing it.
 */
package com.soldarel.mixin;

import com.soldarel.client.TopificationClientState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {

    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void soldarel$spinTopifiedBody(LivingEntity entity, PoseStack poseStack, float bob,
                                              float bodyYaw, float partialTick, float scale, CallbackInfo ci) {
        // A null result means no spin applies, and the pose is left untouched. Otherwise the value
        // is in degrees, interpolated for the partial tick.
        Float rotation = TopificationClientState.rotationDegrees(entity, partialTick);
        if (rotation != null) {
            poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        }
    }
}
