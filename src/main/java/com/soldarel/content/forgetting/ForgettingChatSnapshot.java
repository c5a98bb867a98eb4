/*
 * Tags every server chat message with the sender's fade level by copying the message and setting
 * its insertion string to PREFIX followed by the fade.
 */
package com.soldarel.content.forgetting;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

/** Stamps each chat message with the sender's fade level as an insertion. */
@EventBusSubscriber(modid = "soldarel")
public final class ForgettingChatSnapshot {
    public static final String PREFIX = "soldarel:forgotten_chat/snapshot/";

    public static Component stamp(Component message, int fade) {
        // Fade is clamped to 0..100 before stamping, so fade 130 gives the suffix 100 and -5 gives
        // 0.
        return message.copy().withStyle(style -> style.withInsertion(PREFIX + Math.clamp(fade, 0, 100)));
    }

    /**
     * High priority stamps the message before listeners at normal priority read it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void chat(ServerChatEvent event) {
        event.setMessage(stamp(event.getMessage(), ForgettingManager.fade(event.getPlayer())));
    }
}
