/*
 * Registers one client item extension for the rocket pencil item and for each segment item, so all
 * of them render through the same PencilItemRenderer. The renderer is built on the first call to
 * getCustomRenderer, not during registration.
 */
package com.soldarel.client.pencil;

import com.soldarel.content.pencil.RocketPencil;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Installs the pencil's item renderer for the pencil and every segment item. The renderer is
 * created lazily on first use.
 */
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PencilItemExtensions {

    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent event) {
        // A single extension instance is shared by every item registered below, so they all use
        // one renderer.
        IClientItemExtensions extension = new IClientItemExtensions() {
            private PencilItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new PencilItemRenderer();
                return renderer;
            }
        };
        event.registerItem(extension, RocketPencil.ITEM.get());
        // All segment items are registered in one call as an array.
        event.registerItem(extension, RocketPencil.SEGMENTS.stream()
                .map(part -> part.get()).toArray(Item[]::new));
    }

    private PencilItemExtensions() {}
}
