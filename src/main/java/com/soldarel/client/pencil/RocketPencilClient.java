/*
 * Each client tick drains every queued click of the assemble key and, when no screen or overlay is
 * open and a player and level exist, opens the pencil screen for the first hand holding an
 * editable stack. Shift swaps which hand is checked first; if neither hand qualifies, the click is
 * dropped.
 */
package com.soldarel.client.pencil;

import com.soldarel.client.SoldarelKeyMappings;
import com.soldarel.content.pencil.RocketPencil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Opens {@link RocketPencilScreen} from the assemble keybind. */
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class RocketPencilClient {

    private RocketPencilClient() {
    }

    /** A pencil, or a stack that has a pencil color. */
    static boolean editable(ItemStack stack) {
        // A stack whose colorOf is below zero passes only if isPencil accepts it.
        return RocketPencil.isPencil(stack) || RocketPencil.colorOf(stack) >= 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // The loop consumes every buffered click, so presses made while a screen is open are
        // discarded rather than replayed later.
        while (SoldarelKeyMappings.ASSEMBLE_ROCKET_PENCIL.consumeClick()) {
            if (client.screen != null || client.player == null
                || client.level == null || client.getOverlay() != null) {
                continue;
            }
            // Shift tries the off hand first.
            InteractionHand primary = Screen.hasShiftDown()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            InteractionHand first = primary;
            // Always the hand not picked as first, so each hand is checked once.
            InteractionHand second = primary == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            if (editable(client.player.getItemInHand(first))) {
                client.setScreen(new RocketPencilScreen(first));
            } else if (editable(client.player.getItemInHand(second))) {
                client.setScreen(new RocketPencilScreen(second));
            }
        }
    }
}
