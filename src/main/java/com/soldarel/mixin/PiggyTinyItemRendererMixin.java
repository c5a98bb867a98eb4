/*
 * Wraps every item render so that a stack carrying the TINY component is drawn scaled down. The
 * game time stored in that component drives a grow-back animation. Stacks without the component,
 * or any render while no client level exists, go straight to the wrapped method.
 */
package com.soldarel.mixin;

import com.soldarel.content.piggyfurnace.PiggyFurnaceContent;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemRenderer.class)
public abstract class PiggyTinyItemRendererMixin {
    @WrapMethod(method = "render")
    private void soldarel$tiny(
            ItemStack stack,
            ItemDisplayContext display,
            boolean leftHand,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay,
            BakedModel model,
            Operation<Void> original
    ) {
        // Null when the stack lacks the TINY component.
        Long until = stack.get(PiggyFurnaceContent.TINY.get());
        Minecraft mc = Minecraft.getInstance();
        if (until == null || mc.level == null) {
            original.call(stack, display, leftHand, pose, buffers, light, overlay, model);
            return;
        }

        // Quarter size, growing back to full over the last 20 ticks before the stored game time
        // with smoothstep easing; a negative time stays tiny.
        float t = until < 0L ? 0.0F : Math.clamp(1.0F - (until - mc.level.getGameTime()
                - mc.getTimer().getGameTimeDeltaPartialTick(false)) / 20.0F, 0.0F, 1.0F);
        // Example: with 10 ticks left, t is 0.5, smoothstep gives 0.5, and k is 0.625. At t 0 the
        // scale is 0.25; once the stored time has passed, t clamps to 1 and the scale is 1.
        float k = 0.25F + 0.75F * t * t * (3.0F - 2.0F * t);
        pose.pushPose();
        // The finally block pops the pose even if the wrapped render throws, keeping the pose
        // stack balanced.
        try {
            pose.scale(k, k, k);
            original.call(stack, display, leftHand, pose, buffers, light, overlay, model);
        } finally {
            pose.popPose();
        }
    }
}
