/*
 * Draws the snack vendor with the wandering trader model and rendering, but returns the plain
 * vanilla villager skin as the texture for every trader.
 */
package com.soldarel.client.snackcart;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WanderingTraderRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.WanderingTrader;

public final class SnackVendorRenderer extends WanderingTraderRenderer {
    private static final ResourceLocation SKIN = ResourceLocation.withDefaultNamespace(
            "textures/entity/villager/villager.png");

    public SnackVendorRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(WanderingTrader trader) {
        return SKIN;
    }
}
