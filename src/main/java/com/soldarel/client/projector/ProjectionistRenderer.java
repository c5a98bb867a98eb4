/*
 * Draws the Projectionist with the vanilla illager model baked from the evoker layer, the evoker
 * texture, and a held-item layer.
 */
package com.soldarel.client.projector;

import com.soldarel.content.projector.illager.Projectionist;

import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.IllagerRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public final class ProjectionistRenderer extends IllagerRenderer<Projectionist> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/illager/evoker.png");

    public ProjectionistRenderer(EntityRendererProvider.Context context) {
        super(context, new IllagerModel<>(context.bakeLayer(ModelLayers.EVOKER)), 0.5f);
        // Without this layer, items held by the Projectionist would not be drawn.
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(Projectionist entity) {
        // Every instance uses the same texture, whatever its state.
        return TEXTURE;
    }
}
