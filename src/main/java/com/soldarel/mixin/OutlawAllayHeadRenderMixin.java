/*
 * Wraps LivingEntityRenderer.render so OutlawAllayHeadlessClient knows which entity, model and
 * partial tick are being drawn while the vanilla render runs. The ModelPart hook reads that scope
 * to decide what to hide or stretch.
 */
package com.soldarel.mixin;

import com.soldarel.client.outlawallay.OutlawAllayHeadlessClient;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LivingEntityRenderer.class)
public abstract class OutlawAllayHeadRenderMixin {
    @WrapMethod(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V")
    private void soldarel$outlawHeadScope(LivingEntity entity, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light, Operation<Void> original) {
        // Scopes the headless state to this entity's model for the duration of the render.
        OutlawAllayHeadlessClient.enter(entity,
                ((LivingEntityRenderer<?, ?>) (Object) this).getModel(), partialTick);
        try {
            original.call(entity, yaw, partialTick, pose, buffers, light);
        } finally {
            // Exiting in finally clears the scope even when the render throws, so the next entity
            // drawn does not inherit it.
            OutlawAllayHeadlessClient.exit();
        }
    }
}
