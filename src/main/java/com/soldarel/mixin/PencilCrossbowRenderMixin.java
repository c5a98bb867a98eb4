/*
 * Shows a pencil loaded in a crossbow. Model lookup swaps in the drawn crossbow model whenever
 * PencilBoltRenderer.loadedPencil finds a pencil on the stack. Item rendering then draws that
 * pencil inside the pose the item was rendered with. Both hooks ask loadedPencil, so they agree on
 * which stacks change.
 */
package com.soldarel.mixin;

import com.soldarel.client.pencil.PencilBoltRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemRenderer.class)
public abstract class PencilCrossbowRenderMixin {
	@Inject(method = "getModel", at = @At("RETURN"), cancellable = true)
	private void soldarel$emptyChargedRail(ItemStack stack, @Nullable Level level, @Nullable LivingEntity holder, int seed,
			CallbackInfoReturnable<BakedModel> cir) {
		// Runs at return, so it replaces whatever model vanilla lookup chose, model overrides
		// included.
		if (!PencilBoltRenderer.loadedPencil(stack).isEmpty()) {
			cir.setReturnValue(PencilBoltRenderer.drawnCrossbow());
		}
	}

	/**
	 * Injecting before popPose draws the pencil with the same transforms as the crossbow model, so
	 * it lines up with the rail.
	 */
	@Inject(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V"))
	private void soldarel$drawLoadedPencil(ItemStack stack, ItemDisplayContext context, boolean left, PoseStack pose,
			MultiBufferSource buffers, int light, int overlay, BakedModel model, CallbackInfo ci) {
		ItemStack pencil = PencilBoltRenderer.loadedPencil(stack);
		if (!pencil.isEmpty()) PencilBoltRenderer.renderOnCrossbow(pencil, pose, buffers, light, overlay);
	}
}
