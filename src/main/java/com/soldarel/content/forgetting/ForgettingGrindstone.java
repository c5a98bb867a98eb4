/*
 * Turns a single totem of undying placed in a grindstone into the mod's forgetting totem with no
 * experience reward, but only when ItemAvailability allows that item.
 */
package com.soldarel.content.forgetting;

import com.soldarel.ItemAvailability;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.GrindstoneEvent;

@EventBusSubscriber(modid = "soldarel")
public final class ForgettingGrindstone {
    public static boolean accepts(ItemStack stack) {
        return stack.is(Items.TOTEM_OF_UNDYING) && ItemAvailability.canObtain(ForgettingContent.TOTEM.get());
    }

    @SubscribeEvent
    public static void output(GrindstoneEvent.OnPlaceItem event) {
        ItemStack top = event.getTopItem();
        ItemStack bottom = event.getBottomItem();
        // Inputs without a totem return early and keep the normal grindstone behaviour.
        if (!top.is(Items.TOTEM_OF_UNDYING) && !bottom.is(Items.TOTEM_OF_UNDYING)) {
            return;
        }
        // When one slot is empty, input is whichever slot holds the item.
        ItemStack input = top.isEmpty() ? bottom : top;
        // A totem is only converted when it is alone in the grindstone.
        if (!top.isEmpty() && !bottom.isEmpty() || !accepts(input)) {
            event.setCanceled(true);
            return;
        }
        event.setOutput(new ItemStack(ForgettingContent.TOTEM.get()));
        event.setXp(0);
    }
}
