/*
 * Stores a speaker's five token/artwork entries and its enabled flag in one compound in the item's
 * data, and validates tokens and artwork. canonical rebuilds artwork into a minimal copy or
 * returns empty when it is malformed. entries always returns five entries, padding missing ones,
 * and canonicalizes each stored pattern again on every read.
 */
package com.soldarel.content.pegboard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class BeadSpeakerData {
    public static final String KEY = "BeadSpeaker";
    public static final int SLOTS = 5;
    public static final int MAX_TOKEN = 64;
    public record Entry(String token, ItemStack artwork) {}

    public static boolean validToken(String token) {
        // The length includes the brackets, so 3 to 64 characters are allowed and "[a]" is the
        // shortest accepted.
        if (token == null || token.length() < 3 || token.length() > MAX_TOKEN || token.charAt(0) != '[' || token.charAt(token.length() - 1) != ']') return false;
        String inner = token.substring(1, token.length() - 1);
        // The inner text must not be blank and may not hold brackets, code point 167, ISO control
        // characters or format characters; "[ ]" fails as blank.
        return !inner.isBlank() && inner.codePoints().noneMatch(c -> c == '[' || c == ']' || c == 167 || Character.isISOControl(c) || Character.getType(c) == Character.FORMAT);
    }

    public static ItemStack canonical(ItemStack stack) {
        if (!stack.is(PegboardContent.ARTWORK.get())) return ItemStack.EMPTY;
        CompoundTag t = PegboardItem.data(stack);
        // Falls back to a single "Size" value for both dimensions when Width or Height is missing.
        int w = t.contains("Width") ? t.getInt("Width") : t.getInt("Size");
        int h = t.contains("Height") ? t.getInt("Height") : t.getInt("Size");
        int[] pixels = PegboardData.pixels(t);
        if (!BeadArtworkPattern.valid(w, h) || pixels.length != w * h) return ItemStack.EMPTY;
        boolean filled = false;
        // Each pixel is 0 for empty or a palette index plus one; one bad value rejects the whole
        // artwork, and artwork with no filled pixel is rejected too.
        for (int pixel : pixels) { if (pixel != 0 && !BeadPalette.valid(pixel - 1)) return ItemStack.EMPTY; filled |= pixel != 0; }
        if (!filled) return ItemStack.EMPTY;
        // The copy keeps only the version, size and pixels, drops any other data, and has count 1.
        CompoundTag clean = new CompoundTag();
        clean.putInt("BeadDataVersion", 2);
        clean.putInt("Width", w); clean.putInt("Height", h); clean.putIntArray("Pixels", pixels);
        ItemStack result = new ItemStack(PegboardContent.ARTWORK.get());
        PegboardItem.data(result, clean);
        return result;
    }

    public static List<Entry> entries(ItemStack speaker) {
        CompoundTag root = PegboardItem.data(speaker); ListTag list = root.getCompound(KEY).getList("Entries", Tag.TAG_COMPOUND);
        ArrayList<Entry> result = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            // Positions beyond the stored list read as an empty compound, giving an empty token
            // and no pattern data.
            CompoundTag t = i < list.size() ? list.getCompound(i) : new CompoundTag();
            ItemStack art = new ItemStack(PegboardContent.ARTWORK.get()); PegboardItem.data(art, t.getCompound("Pattern"));
            result.add(new Entry(t.getString("Token"), canonical(art)));
        }
        return result;
    }
    public static boolean enabled(ItemStack speaker) { return speaker.is(PegboardContent.SPEAKER.get()) && PegboardItem.data(speaker).getCompound(KEY).getBoolean("Enabled"); }
    public static void write(ItemStack speaker, List<Entry> entries, boolean enabled) {
        // Any size other than SLOTS is rejected.
        if (entries.size() != SLOTS) throw new IllegalArgumentException("Expected five speaker entries");
        CompoundTag root = PegboardItem.data(speaker); CompoundTag data = new CompoundTag(); ListTag list = new ListTag();
        // Empty artwork is written without a Pattern, which entries reads back as an empty
        // compound.
        for (Entry entry : entries) { CompoundTag t = new CompoundTag(); t.putString("Token", entry.token()); if (!entry.artwork().isEmpty()) t.put("Pattern", PegboardItem.data(entry.artwork())); list.add(t); }
        // The whole BeadSpeaker compound is replaced, then the updated root is stored back on the
        // item.
        data.put("Entries", list); data.putBoolean("Enabled", enabled); root.put(KEY, data); PegboardItem.data(speaker, root);
    }
    private BeadSpeakerData() {}
}
