/*
 * Renders the cockroach mob with its baked model, one fixed texture, a small shadow and a reduced
 * size.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.Cockroach;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class CockroachRenderer extends MobRenderer<Cockroach, CockroachModel> {
    private static final ResourceLocation TEXTURE = Soldarel.id("textures/entity/cockroach.png");

    public CockroachRenderer(EntityRendererProvider.Context context) {
        // 0.08 is the shadow radius passed to MobRenderer.
        super(context, new CockroachModel(context.bakeLayer(CockroachModel.LAYER_LOCATION)), 0.08F);
    }

    @Override
    public ResourceLocation getTextureLocation(Cockroach cockroach) {
        return TEXTURE;
    }

    @Override
    protected void scale(Cockroach cockroach, PoseStack poseStack, float partialTickTime) {
        // Shrinks the model uniformly to 0.58 of its modelled size on all three axes.
        poseStack.scale(0.58F, 0.58F, 0.58F);
    }
}
