/*
 * Adds two hooks to the item renderer. One draws bead decorations inside the item's own pose. The
 * other records which living entity is rendering an item, so the motion code can read it while the
 * wrapped render runs.
 */
package com.soldarel.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.soldarel.client.pegboard.BeadDecorationMotion;
import com.soldarel.client.pegboard.BeadDecorationRendering;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Bead decorations hang on held, dropped and GUI items; a held item sways with the entity holding it. */
@Mixin(ItemRenderer.class)
public abstract class BeadItemRendererMixin {
    /**
     * The hook sits just before popPose in render, so the pose stack still carries the model and
     * display-context transforms when the decoration is drawn.
     */
    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V"))
    private void soldarel$renderBeadDecoration(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay, BakedModel model, CallbackInfo ci) {
        BeadDecorationRendering.item(stack, context, pose, buffers, light, model);
    }

    @WrapMethod(method = "renderStatic(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V")
    private void soldarel$beadRenderOwner(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed, Operation<Void> original) {
        // The push and pop bracket the whole original call, so code reached from inside that call
        // can read this entity. The pop sits in finally, so the push and pop stay paired even if
        // rendering throws.
        BeadDecorationMotion.pushRenderOwner(entity);
        try {
            original.call(entity, stack, context, leftHand, pose, buffers, level, light, overlay, seed);
        } finally {
            BeadDecorationMotion.popRenderOwner();
        }
    }
}
