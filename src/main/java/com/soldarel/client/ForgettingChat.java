/*
 * Renders chat from faded players as faint, blurred text. FADES holds the latest fade percentage
 * the server sent for each sender, and it is cleared on logout. Each incoming player message is
 * stamped once with its sender's fade, stored as a style insertion marker. When a line is drawn,
 * that marker is read back to choose how blurred and faint it looks. interactionStyle removes the
 * marker before a click would insert it.
 */
package com.soldarel.client;

import com.soldarel.content.forgetting.ForgettingChatSnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class ForgettingChat {
    private static final String PREFIX = "soldarel:forgotten_chat/";
    /**
     * Sender UUID to fade 0–100; unknown senders count as 0.
     */
    private static final Map<UUID, Integer> FADES = new HashMap<>();

    public static void state(UUID user, int fade) {
        FADES.put(user, Mth.clamp(fade, 0, 100));
    }

    // Strips the internal fade marker so it is never inserted into the chat box on click
    public static Style interactionStyle(Style style) {
        return style == null || style.getInsertion() == null || !style.getInsertion().startsWith(PREFIX)
                ? style : style.withInsertion(null);
    }

    @SubscribeEvent
    public static void received(ClientChatReceivedEvent.Player event) {
        // A negative snapshot means no marker yet, so an existing stamp is kept and the message
        // keeps the fade its sender had when it arrived.
        if (snapshot(event.getMessage().getVisualOrderText()) < 0) {
            event.setMessage(ForgettingChatSnapshot.stamp(event.getMessage(), FADES.getOrDefault(event.getSender(), 0)));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        FADES.clear();
    }

    public static float amount(FormattedCharSequence text) {
        // A missing marker reads as -1 and becomes 0.
        return Math.max(0, snapshot(text)) / 100F;
    }

    // Reads the fade percentage stamped into the text's insertion marker, or -1 if none
    private static int snapshot(FormattedCharSequence text) {
        // One-element array because the visitor lambda cannot assign a local variable.
        int[] found = {-1};
        text.accept((index, style, character) -> {
            String value = style.getInsertion();
            String snapshot = PREFIX + "snapshot/";
            if (value != null && value.startsWith(snapshot)) {
                try {
                    // A suffix that is not a number throws NumberFormatException, leaving -1, but
                    // the scan still stops.
                    found[0] = Mth.clamp(Integer.parseInt(value.substring(snapshot.length())), 0, 100);
                } catch (IllegalArgumentException ignored) {
                }
                // Returning false stops at the first marker found.
                return false;
            }
            return true;
        });
        return found[0];
    }

    public static int draw(GuiGraphics g, Font font, FormattedCharSequence text, int x, int y, int color) {
        float amount = amount(text);
        if (amount <= 0f) return g.drawString(font, text, x, y, color);
        // For example, amount 0.5 with alpha 255 gives radius 1.3, a centre copy at alpha 153 and
        // each edge copy at 23.
        float radius = 2.6f * amount;
        int alpha = color >>> 24;
        float center = 1f - 0.80f * amount;
        // Fake blur: draw the text in a 3x3 grid of offsets with reduced alpha
        for (int oy = -1; oy <= 1; oy++) for (int ox = -1; ox <= 1; ox++) {
            float weight = ox == 0 && oy == 0 ? center : 0.18f * amount;
            int a = Math.round(alpha * weight);
            // Copies below alpha 4 are skipped as invisible.
            if (a < 4) continue;
            g.pose().pushPose();
            g.pose().translate(ox * radius, oy * radius, 0f);
            g.drawString(font, text, x, y, (color & 0xffffff) | a << 24, false);
            g.pose().popPose();
        }
        // Reports the end position as x plus the text width, ignoring the blur offsets.
        return x + font.width(text);
    }
}
