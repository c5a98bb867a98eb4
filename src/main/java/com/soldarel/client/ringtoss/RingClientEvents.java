/*
 * Client-only mod-bus listener that binds the ring-toss content to its client code. When NeoForge
 * fires the renderer event it gives the projectile the custom spinning renderer, draws the prize
 * with the stock item-entity renderer and draws the trader with the reskinned trader renderer. It
 * also binds the ring menu type to RingTableScreen.
 */
package com.soldarel.client.ringtoss;

import com.soldarel.content.ringtoss.RingContent;

import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "soldarel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RingClientEvents {
    private RingClientEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(RingContent.PROJECTILE.get(), RingProjectileRenderer::new);
        event.registerEntityRenderer(RingContent.PRIZE.get(), ItemEntityRenderer::new);
        event.registerEntityRenderer(RingContent.TRADER.get(), RingTraderRenderer::new);
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Without this binding the client has no screen to open for this menu type.
        event.register(RingContent.MENU.get(), 
                RingTableScreen::new);
    }
}
