/*
 * Hooks the living entity renderer twice per frame. Right after the model's own setupAnim,
 * AwardCinemaPoses and LassoHumanoidPoses adjust the model parts for the entity being drawn, and
 * when render returns both are told to restore the model. A renderer keeps one model for every
 * entity it draws, so the restore keeps one entity's pose from leaking into the next.
 */
package com.soldarel.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.soldarel.client.awards.AwardCinemaPoses;
import com.soldarel.client.lasso.LassoHumanoidPoses;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Ceremony (bow, clap, walk) and lasso (tied, spin, reel) poses go on the model after its own animation, for this frame. */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingPoseRenderMixin {
    /**
     * Descriptor of the render overload; both injections share it so they always hit the same
     * method.
     */
    private static final String RENDER = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

    /**
     * Shift AFTER puts the call after setupAnim, so vanilla animation has already run and cannot
     * overwrite these poses before the model is drawn. Award poses are applied before lasso poses.
     */
    @Inject(method = RENDER, at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V"))
    private void soldarel$applyPoses(LivingEntity entity, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, CallbackInfo ci) {
        LivingEntityRenderer<?, ?> renderer = (LivingEntityRenderer<?, ?>) (Object) this;
        AwardCinemaPoses.apply(renderer.getModel(), entity, partialTick);
        LassoHumanoidPoses.apply(renderer.getModel(), entity, partialTick);
    }

    /**
     * RETURN injections run only on a normal return, so an exception thrown mid-render skips this
     * restore.
     */
    @Inject(method = RENDER, at = @At("RETURN"))
    private void soldarel$restorePoses(LivingEntity entity, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, CallbackInfo ci) {
        LivingEntityRenderer<?, ?> renderer = (LivingEntityRenderer<?, ?>) (Object) this;
        AwardCinemaPoses.restore(renderer.getModel());
        LassoHumanoidPoses.restore(renderer.getModel());
    }
}
