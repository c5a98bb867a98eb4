/*
 * Adjusts the camera after vanilla setup for living entities that are not sleeping. A stiff neck
 * adds roll and clamps pitch, desk sleep eases the view toward a fixed pose, and wearing a hanger
 * locks the yaw. Each step calls setRotation again, so a later step overrides earlier ones.
 */
package com.soldarel.mixin;

import com.soldarel.client.DeskSleepClientState;
import com.soldarel.client.StiffNeckClientEffects;
import com.soldarel.content.HangerHeadManager;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow
    private float xRot;
    @Shadow
    private float yRot;

    @Shadow
    protected abstract void setRotation(float yaw, float pitch, float roll);

    @Shadow
    protected abstract void move(float forward, float up, float left);

    @Inject(method = "setup", at = @At("TAIL"))
    private void soldarel$applyStiffNeckRoll(
            BlockGetter level,
            Entity entity,
            boolean detached,
            boolean mirrored,
            float partialTick,
            CallbackInfo callback) {
        if (entity instanceof LivingEntity living && !living.isSleeping()) {
            // Roll applies only in first person; detached cameras get zero.
            float roll = detached ? 0.0F : StiffNeckClientEffects.cameraRoll(living);
            float pitch = StiffNeckClientEffects.clampPitch(living, xRot);
            // setRotation is called only when roll or pitch actually changed.
            if (roll != 0.0F || pitch != xRot) {
                setRotation(yRot, pitch, roll);
            }
            float deskPose = detached ? 0.0F : DeskSleepClientState.poseProgress(living);
            if (deskPose > 0.0F) {
                // At a pose of 1.0, pitch becomes 38 and the camera moves 0.68 forward and 0.1 up;
                // at 0.5, pitch is halfway to 38 and the moves are 0.34 and 0.05.
                setRotation(yRot, Mth.lerp(deskPose, pitch, 38.0F), roll);
                move(0.68F * deskPose, 0.1F * deskPose, 0.0F);
            }
            if (!detached && HangerHeadManager.isWearingHanger(living)) {
                // In first person with a hanger on, yaw is fixed at 90 while the desk pitch blend
                // is kept.
                setRotation(90.0F, deskPose > 0.0F ? Mth.lerp(deskPose, pitch, 38.0F) : pitch, roll);
            }
        }
    }
}
