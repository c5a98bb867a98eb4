/*
 * Cancels anvil updates when a pencil sits in either slot. An empty right slot is left to default
 * handling.
 */
package com.soldarel.content.pencil;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

// Pencils cannot be combined with anything in an anvil.
@EventBusSubscriber(modid = "soldarel")
public final class PencilAnvil {
    @SubscribeEvent
    public static void enchantSectionsOnly(AnvilUpdateEvent event) {
        if (event.getRight().isEmpty()) {
            return;
        }
        if (RocketPencil.isPencil(event.getLeft()) || RocketPencil.isPencil(event.getRight())) {
            event.setCanceled(true);
        }
    }

    private PencilAnvil() {
    }
}
