/*
 * On each server chat message, replaces bracketed tokens from enabled speakers in the sender's
 * inventory with single glyphs in a custom font. Each distinct artwork is registered once per
 * server under a SHA-256 hash of its size and pixels and receives the next private-use codepoint.
 * The thumbnails of the icons a message uses are sent to all players before the rewritten message
 * replaces the original. Clicking a glyph suggests a preview string with its codepoint, and
 * requestPreview answers with the full pixels, throttled per player. Registries never shrink.
 */
package com.soldarel.content.pegboard;

import com.soldarel.Soldarel;
import com.soldarel.network.BeadSpeakerPayloads;
import com.soldarel.network.BeadSpeakerPayloads.Icon;
import com.soldarel.network.BeadSpeakerPayloads.Preview;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "soldarel")
public final class BeadSpeakerChat {
    public static final ResourceLocation FONT = Soldarel.id("bead_chat");
    public static final String PREVIEW_PREFIX = "soldarel:bead_preview/";
    private record Stored(Icon icon, int width, int height, int[] pixels) {}
    public record Replacement(Component message, List<Icon> icons) {}
    /**
     * Weak keys let a stopped server's registry, and a departed player's throttle stamp, be
     * collected.
     */
    private static final Map<MinecraftServer, Map<String, Stored>> REGISTRIES = new WeakHashMap<>();
    private static final Map<ServerPlayer, Integer> REQUEST_TICKS = new WeakHashMap<>();

    /**
     * Speakers are scanned in slot order and putIfAbsent keeps the first artwork for a token, so
     * the earlier slot wins when two enabled speakers share a token.
     */
    public static Map<String, ItemStack> mappings(ServerPlayer player) {
        LinkedHashMap<String, ItemStack> result = new LinkedHashMap<>();
        // Main inventory and offhand; armor slots are skipped.
        for (int slot = 0; slot < 41; slot++) if (slot < 36 || slot >= 40) {
            ItemStack speaker = player.getInventory().getItem(slot);
            if (!BeadSpeakerData.enabled(speaker)) continue;
            for (BeadSpeakerData.Entry entry : BeadSpeakerData.entries(speaker)) if (BeadSpeakerData.validToken(entry.token()) && !entry.artwork().isEmpty()) result.putIfAbsent(entry.token(), entry.artwork());
        }
        return result;
    }
    public static Replacement replace(ServerPlayer player, Component message) {
        Map<String, ItemStack> mappings = mappings(player);
        if (mappings.isEmpty()) return new Replacement(message, List.of());
        Map<String, Stored> registry = REGISTRIES.computeIfAbsent(player.server, ignored -> new LinkedHashMap<>());
        LinkedHashMap<Integer, Icon> used = new LinkedHashMap<>();
        MutableComponent result = Component.empty();
        // Each styled segment is scanned on its own, so a token split across differently styled
        // text is not found.
        message.visit((style, text) -> {
            int cursor = 0;
            while (cursor < text.length()) {
                int open = text.indexOf('[', cursor);
                if (open < 0) { result.append(Component.literal(text.substring(cursor)).setStyle(style)); break; }
                if (open > cursor) result.append(Component.literal(text.substring(cursor, open)).setStyle(style));
                // A token runs from a '[' to the next ']', brackets included; a '[' with no later
                // ']' is appended with the rest of the text as is.
                int close = text.indexOf(']', open + 1);
                if (close < 0) { result.append(Component.literal(text.substring(open)).setStyle(style)); break; }
                String token = text.substring(open, close + 1);
                ItemStack artwork = mappings.get(token);
                Stored stored = artwork == null ? null : register(registry, artwork);
                // Unknown tokens, and artwork refused by a full registry, stay as literal text.
                if (stored == null) result.append(Component.literal(token).setStyle(style));
                else {
                    Icon icon = stored.icon();
                    // Keyed by codepoint, so an icon repeated in one message is sent only once.
                    used.put(icon.codepoint(), icon);
                    // Formatting inherited from the message is cleared and the colour set to
                    // white, so the glyph shows the thumbnail's own colours.
                    Style iconStyle = style.withFont(FONT).withColor(0xFFFFFF).withBold(false).withItalic(false).withObfuscated(false).withUnderlined(false).withStrikethrough(false)
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(token)
                                    .append("\n").append(Component.translatable("screen.soldarel.bead_preview.size", stored.width(), stored.height()))
                                    .append("\n").append(Component.translatable("screen.soldarel.bead_preview.click"))))
                            .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, PREVIEW_PREFIX + icon.codepoint() + "/" + token));
                    result.append(Component.literal(Character.toString(icon.codepoint())).setStyle(iconStyle));
                }
                cursor = close + 1;
            }
            // An empty Optional keeps the visitor going through every segment.
            return Optional.empty();
        }, Style.EMPTY);
        // If no token was replaced, the original component is returned instead of the rebuilt one.
        return used.isEmpty() ? new Replacement(message, List.of()) : new Replacement(result, List.copyOf(used.values()));
    }

    private static Stored register(Map<String, Stored> registry, ItemStack artwork) {
        CompoundTag data = PegboardItem.data(artwork);
        int w = data.getInt("Width"), h = data.getInt("Height"); int[] pixels = data.getIntArray("Pixels");
        String hash;
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            // Width, height and every pixel are written as 4-byte ints, so identical artwork
            // hashes the same and reuses its icon across messages and players.
            var bytes = ByteBuffer.allocate(8 + pixels.length * 4).putInt(w).putInt(h);
            for (int pixel : pixels) bytes.putInt(pixel);
            hash = HexFormat.of().formatHex(digest.digest(bytes.array()));
        }
        catch (NoSuchAlgorithmException ex) { throw new IllegalStateException(ex); }
        Stored old = registry.get(hash);
        if (old != null) return old;
        // Limits are 4096 icons or 16,777,216 stored pixel values in total; past either limit,
        // null leaves the token as text.
        if (registry.size() >= 4096 || registry.values().stream().mapToLong(s -> s.pixels().length).sum() + pixels.length > 16_777_216L) return null;
        // Icons are assigned sequential codepoints in the private use area.
        Stored stored = new Stored(new Icon(57344 + registry.size(), thumbnail(artwork)), w, h, pixels);
        registry.put(hash, stored);
        return stored;
    }

    public static Preview preview(MinecraftServer server, int codepoint) {
        Map<String, Stored> registry = REGISTRIES.get(server);
        // Linear search by codepoint; an unknown codepoint yields a 0 by 0 preview with no pixels.
        if (registry != null) for (Stored stored : registry.values()) if (stored.icon().codepoint() == codepoint) return new Preview(codepoint, stored.width(), stored.height(), stored.pixels());
        return new Preview(codepoint, 0, 0, new int[0]);
    }
    public static void requestPreview(ServerPlayer player, int codepoint) {
        Integer previous = REQUEST_TICKS.get(player);
        // A request within 5 ticks of the last served one is dropped without updating the stamp:
        // after one served at tick 100, a request at 103 is ignored and one at 105 is answered. A
        // negative difference is served.
        if (previous != null && player.tickCount - previous >= 0 && player.tickCount - previous < 5) return;
        REQUEST_TICKS.put(player, player.tickCount);
        PacketDistributor.sendToPlayer(player, preview(player.server, codepoint));
    }

    public static int[] thumbnail(ItemStack artwork) {
        CompoundTag t = PegboardItem.data(artwork);
        int w = t.getInt("Width"), h = t.getInt("Height"); int[] pixels = t.getIntArray("Pixels"); int[] image = new int[32 * 32];
        // The longer side is scaled to 32 and the image centred. For 16 by 8 art the scale is 2,
        // offsetX is 0 and offsetY is 8, so output pixel (5, 10) samples source pixel (2, 1).
        int side = Math.max(w, h); double scale = 32d / side; double offsetX = (32d - w * scale) / 2, offsetY = (32d - h * scale) / 2;
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) {
            int sx = (int) Math.floor((x - offsetX) / scale), sy = (int) Math.floor((y - offsetY) / scale);
            if (sx >= 0 && sy >= 0 && sx < w && sy < h) {
                // Stored pixel values are a palette index plus one; 0 and invalid indices leave
                // the thumbnail pixel transparent, and valid ones become opaque.
                int color = pixels[sy * w + sx] - 1;
                if (BeadPalette.valid(color)) image[y * 32 + x] = 0xFF000000 | BeadPalette.rgb(color);
            }
        }
        return image;
    }

    /**
     * Lowest priority, so the rewrite runs after other chat handlers have acted on the message.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void chat(ServerChatEvent event) {
        Replacement replacement = replace(event.getPlayer(), event.getMessage());
        if (replacement.icons().isEmpty()) return;
        // Icons are sent to every connected player, not only the chat recipients, before the
        // message is swapped.
        PacketDistributor.sendToAllPlayers(new BeadSpeakerPayloads.Icons(replacement.icons()));
        event.setMessage(replacement.message());
    }

    private BeadSpeakerChat() {}
}
