/*
 * Reads and writes bead data stored in item custom NBT, converting the older layouts into the
 * current one. From BeadDataVersion 2, boxes keep an explicit colour per slot in BeadColors;
 * earlier data had only counts, with each slot index standing for a legacy palette colour. Pixels
 * may be an int array or a legacy byte array. Both writers stamp VERSION, so anything written back
 * is read as the current layout.
 */
package com.soldarel.content.pegboard;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class PegboardData {
    public static final int VERSION = 2;

    private PegboardData() {
    }

    /**
     * When no int array is stored, the byte array is converted; a missing key yields an empty byte
     * array.
     */
    public static int[] pixels(CompoundTag data) {
        if (data.contains("Pixels", Tag.TAG_INT_ARRAY)) return data.getIntArray("Pixels");
        return BeadPalette.legacyPixels(data.getByteArray("Pixels"));
    }

    public static PegboardCanvas.BoxContents box(CompoundTag data) {
        // Any BoxSlots value other than 48, including a missing key that reads as 0, is treated as
        // 24 slots.
        int slots = data.getInt("BoxSlots") == 48 ? 48 : 24;
        return box(data, slots);
    }

    public static PegboardCanvas.BoxContents box(CompoundTag data, int slots) {
        slots = slots == 48 ? 48 : 24;
        int[] totals = data.getIntArray("Beads");
        int[] colors;
        // Before version 2, each slot with a positive count takes the legacy colour of its index,
        // and every other slot stays -1 (empty).
        if (data.getInt("BeadDataVersion") >= 2) {
            colors = data.getIntArray("BeadColors");
        } else {
            colors = new int[slots];
            Arrays.fill(colors, -1);
            for (int i = 0; i < Math.min(colors.length, totals.length); i++)
                if (totals[i] > 0) colors[i] = BeadPalette.legacyColor(i);
        }
        // Both arrays are forced to exactly slots entries: extra colours are dropped and missing
        // ones become -1, while copyOf trims counts or pads them with 0.
        int[] boundedColors = new int[slots];
        Arrays.fill(boundedColors, -1);
        System.arraycopy(colors, 0, boundedColors, 0, Math.min(slots, colors.length));
        int[] boundedTotals = Arrays.copyOf(totals, slots);
        // The bounded arrays are loaded into a fresh PegboardCanvas and read back, so callers get
        // the canvas's own view of the box rather than the raw stored arrays.
        var canonical = new PegboardCanvas();
        canonical.load(0, new int[0], true, new PegboardCanvas.BoxContents(boundedColors, boundedTotals), false);
        return new PegboardCanvas.BoxContents(canonical.colors(), canonical.stock());
    }

    /**
     * -1 means no fixed colour; it is returned for a missing key and for any colour BeadPalette
     * rejects.
     */
    public static int bagColor(CompoundTag data) {
        if (!data.contains("BeadColor", Tag.TAG_INT)) return -1;
        int color = data.getInt("BeadColor");
        if (data.getInt("BeadDataVersion") < 2) color = BeadPalette.legacyColor(color);
        return BeadPalette.valid(color) ? color : -1;
    }

    public static void writeBox(CompoundTag data, PegboardCanvas.BoxContents contents) {
        data.putInt("BeadDataVersion", VERSION);
        // The slot count comes from the colour array length: 48 gives 48 and any other length
        // gives 24.
        data.putInt("BoxSlots", contents.colors().length == 48 ? 48 : 24);
        data.putIntArray("BeadColors", contents.colors());
        data.putIntArray("Beads", contents.counts());
    }

    public static void writePixels(CompoundTag data, int[] pixels) {
        data.putInt("BeadDataVersion", VERSION);
        data.putIntArray("Pixels", pixels);
    }
}
