/*
 * Client-only registration on the mod event bus: it ties the vendor entity type to its renderer,
 * the cart table's block entity type to its sign renderer, and the cart menu type to its screen.
 */
package com.soldarel.client.snackcart;

import com.soldarel.content.snackcart.SnackCartContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SnackCartClientEvents {
    private SnackCartClientEvents() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SnackCartContent.VENDOR.get(), SnackVendorRenderer::new);
        event.registerBlockEntityRenderer(SnackCartContent.TABLE_ENTITY.get(), SnackCartRenderer::new);
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // SnackCartScreen::new matches the (menu, inventory, title) constructor shape the screen
        // factory expects.
        event.register(SnackCartContent.MENU.get(), SnackCartScreen::new);
    }
}
