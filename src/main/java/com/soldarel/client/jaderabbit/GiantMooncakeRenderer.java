/*
 * Renders the giant mooncake mob with its model baked from its layer and one fixed texture. Both
 * the model and the shadow, from a 0.4 base radius, are multiplied by the entity's cake scale.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.content.jaderabbit.GiantMooncake;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class GiantMooncakeRenderer
        extends MobRenderer<GiantMooncake, GiantMooncakeModel> {
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("soldarel",
                    "textures/entity/jaderabbit/mooncake_texture.png");

    public GiantMooncakeRenderer(EntityRendererProvider.Context context) {
        super(context,
                new GiantMooncakeModel(
                        context.bakeLayer(GiantMooncakeModel.LAYER_LOCATION)),
                0.4f);
    }

    @Override
    public ResourceLocation getTextureLocation(GiantMooncake entity) {
        return TEXTURE;
    }

    @Override
    protected void scale(GiantMooncake entity, PoseStack poseStack,
            float partialTick) {
        float cakeScale = entity.getCakeScale();
        poseStack.scale(cakeScale, cakeScale, cakeScale);
    }

    @Override
    protected float getShadowRadius(GiantMooncake entity) {
        // Multiplying by the same cake scale keeps the shadow in proportion to the scaled model.
        return super.getShadowRadius(entity) * entity.getCakeScale();
    }

    @Override
    protected float getFlipDegrees(GiantMooncake entity) {
        // Returning zero means the base living-entity renderer's death rotation does not tip the
        // mooncake onto its side.
        return 0f;
    }
}
