package com.soldarel.client;

import com.soldarel.Soldarel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.FallingBlockRenderer;
import net.minecraft.world.entity.item.FallingBlockEntity;

/**
 * Vanilla falling blocks, except urea bags: their block model is one block tall while the bag may be
 * packed to any height, so {@link UreaBagFallingBlockGhostRenderer} draws those at their packed height.
 */
public class UreaBagFallingBlockRenderer extends FallingBlockRenderer {
    public UreaBagFallingBlockRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(FallingBlockEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Vanilla would draw the one-block model here. Urea bags are skipped so only the
        // packed-height bag is shown; all other blocks are drawn as vanilla.
        if (entity.getBlockState().is(Soldarel.UREA_BAG.get())) {
            return;
        }
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
