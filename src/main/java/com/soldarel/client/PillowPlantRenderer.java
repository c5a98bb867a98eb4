package com.soldarel.client;

import com.soldarel.content.PillowPlanting;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the crop planted in a pillow, at its growth stage, on top of the pillow
 * (pillows are 4 pixels tall; the plant is half size).
 */
public final class PillowPlantRenderer {
    private PillowPlantRenderer() {
    }

    public static void renderPlant(@Nullable ResourceLocation seed, int growth, PoseStack poseStack,
                                   MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // No seed means an empty pillow, so nothing is drawn.
        if (seed == null) {
            return;
        }
        poseStack.pushPose();
        // 0.25 centres the half-size plant across the block, since (1-0.5)/2 = 0.25. Vertically,
        // 0.25 is the pillow's 4-pixel top.
        poseStack.translate(0.25D, 0.25D, 0.25D);
        poseStack.scale(0.5F, 0.5F, 0.5F);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                PillowPlanting.renderState(seed, growth), poseStack, buffer, packedLight, packedOverlay);
        // Pop matches the push, so the caller's pose is left unchanged.
        poseStack.popPose();
    }
}
