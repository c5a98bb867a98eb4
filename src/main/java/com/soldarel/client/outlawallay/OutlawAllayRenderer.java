/*
 * Renders the outlaw allay with a model baked from its registered layer, a 0.4-block shadow radius
 * and an item-in-hand layer; every entity uses the same texture.
 */
package com.soldarel.client.outlawallay;

import com.soldarel.content.outlawallay.OutlawAllay;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public final class OutlawAllayRenderer extends MobRenderer<OutlawAllay, OutlawAllayModel> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("soldarel", "textures/entity/outlaw_allay.png");

    public OutlawAllayRenderer(EntityRendererProvider.Context context) {
        super(context, new OutlawAllayModel(context.bakeLayer(OutlawAllayModel.LAYER_LOCATION)), 0.4f);
        // The layer reuses the context's item-in-hand renderer to draw held items.
        addLayer(new ItemInHandLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(OutlawAllay entity) {
        return TEXTURE;
    }
}
