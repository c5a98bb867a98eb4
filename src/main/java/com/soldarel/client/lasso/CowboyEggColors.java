/*
 * Registers an item tint for the four cowboy spawn eggs on the client, so each egg layer is
 * colored by its CowboySpawnEggItem instead of a fixed value.
 */
package com.soldarel.client.lasso;

import com.soldarel.content.lasso.CowboySpawnEggItem;
import com.soldarel.content.lasso.LassoContent;

import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CowboyEggColors {
    private CowboyEggColors() {
    }

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, layer) -> {
            Item item = stack.getItem();
            // The egg's color gains a full alpha byte, so 0x336699 becomes 0xff336699; any other
            // item gets opaque white.
            return item instanceof CowboySpawnEggItem egg ? 0xff000000 | egg.color(layer) : 0xffffffff;
        }, LassoContent.COWBOY_ZOMBIE_EGG.get(), LassoContent.COWBOY_SKELETON_EGG.get(),
                LassoContent.MOUNTED_COWBOY_ZOMBIE_EGG.get(), LassoContent.MOUNTED_COWBOY_SKELETON_EGG.get());
    }
}
