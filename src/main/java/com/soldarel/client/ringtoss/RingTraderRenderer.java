/*
 * Draws the ring-toss trader exactly as the wandering trader renderer does, except that the
 * texture lookup always returns this mod's own trader skin.
 */
package com.soldarel.client.ringtoss;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WanderingTraderRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.WanderingTrader;

public final class RingTraderRenderer extends WanderingTraderRenderer {
    /**
     * Resolved against the client resource packs, so a missing file shows the missing-texture
     * pattern.
     */
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("soldarel",
            "textures/entity/wandering_ringtoss_trader.png");

    public RingTraderRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(WanderingTrader entity) {
        return SKIN;
    }
}
