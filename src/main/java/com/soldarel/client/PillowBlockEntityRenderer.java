/*
 * Draws the plant on a placed pillow block entity through the same PillowPlantRenderer call the
 * bed pillows use. It passes on the world light and overlay it receives instead of full
 * brightness, and leaves the pillow block itself to other rendering.
 */
package com.soldarel.client;

import com.soldarel.content.PillowBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public class PillowBlockEntityRenderer implements BlockEntityRenderer<PillowBlockEntity> {
    public PillowBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
        PillowBlockEntity pillow,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight,
        int packedOverlay
    ) {
        PillowPlantRenderer.renderPlant(
            pillow.seed(),
            pillow.growth(),
            poseStack,
            buffer,
            packedLight,
            packedOverlay
        );
    }
}
