/*
 * Wraps the whole living-entity render in VerminRendering.living, which gets the model, pose stack
 * and buffers together with a callback that runs the vanilla render. The callback takes a pose
 * stack and buffer source of VerminRendering's choosing. A second hook, placed just before the
 * model body is written, tells VerminRendering that the native body drawing has begun for the
 * entity.
 */
package com.soldarel.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.soldarel.client.vermin.VerminRendering;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A vermin-morphed living entity is drawn as an insect carrying its own head (the dragon has VerminDragonRenderMixin). */
@Mixin(value = LivingEntityRenderer.class, priority = 1100)
public abstract class VerminLivingRenderMixin {
    /**
     * Descriptor of the render overload, shared by the wrap and the inject so both target the same
     * method.
     */
    private static final String RENDER = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

    @WrapMethod(method = RENDER)
    private void soldarel$verminLiving(LivingEntity entity, float entityYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight, Operation<Void> original) {
        // The callback keeps the original entity, yaw, partial tick and light but passes the
        // filtered pose stack and buffers in their place. Whether the vanilla render runs at all,
        // and how often, is left to VerminRendering.
        VerminRendering.living(entity, ((LivingEntityRenderer<?, ?>) (Object) this).getModel(), partialTick, pose, buffers,
                packedLight, (filtered, filteredBuffers) -> original.call(entity, entityYaw, partialTick, filtered,
                        filteredBuffers, packedLight));
    }

    /**
     * Fires before each renderToBuffer call inside render, which is where the model body is drawn.
     */
    @Inject(method = RENDER, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V"))
    private void soldarel$verminBodyStarted(LivingEntity entity, float entityYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight, CallbackInfo ci) {
        VerminRendering.nativeBodyStarted(entity);
    }
}
