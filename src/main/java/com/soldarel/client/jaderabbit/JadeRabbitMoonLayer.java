/*
 * Draws the model's moon part emissive and translucent, with opacity tied to the rabbit's moon
 * charge, so the moon fades in as charge rises from 0 to 10.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.content.jaderabbit.JadeRabbit;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

public final class JadeRabbitMoonLayer extends RenderLayer<JadeRabbit, JadeRabbitModel> {
    public JadeRabbitMoonLayer(RenderLayerParent<JadeRabbit, JadeRabbitModel> parent) { super(parent); }

    @Override public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                 JadeRabbit entity, float limbSwing, float limbSwingAmount,
                                 float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Clamped to 0..10 so the alpha below stays within 0..255.
        int charge = Mth.clamp(entity.getMoonCharge(), 0, 10);
        if (charge == 0 || entity.isInvisible()) return;
        // Example: charge 3 gives 255 * 0.3 = 76.5, rounded to 77.
        int alpha = Math.round(255.0F * (charge / 10.0F));
        int color = FastColor.ARGB32.color(alpha, 255, 255, 255);
        getParentModel().renderMoon(poseStack,
                bufferSource.getBuffer(RenderType.entityTranslucentEmissive(JadeRabbitRenderer.TEXTURE)),
                15728880, OverlayTexture.NO_OVERLAY, color);
    }
}
