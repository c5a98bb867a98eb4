/*
 * Reads and writes pegboard pixels and bead box contents in NBT, tagging writes with
 * BeadDataVersion 2 and converting older slot-indexed data through BeadPalette's legacy mappings.
 */
package com.soldarel.content.pegboard;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class PegboardData {
    public static final int VERSION = 2;

    private PegboardData() {
    }

    public static int[] pixels(CompoundTag tag) {
        // Current data stores an int array; otherwise the legacy byte array is converted, and a
        // missing tag gives an empty array.
        if (tag.contains("Pixels", Tag.TAG_INT_ARRAY)) return tag.getIntArray("Pixels");
        return BeadPalette.legacyPixels(tag.getByteArray("Pixels"));
    }

    public static PegboardCanvas.BoxContents box(CompoundTag tag) {
        int[] stock = tag.getIntArray("Beads"), contents;
        if (tag.getInt("BeadDataVersion") >= 2) contents = tag.getIntArray("BeadColors");
        else {
            // Older data keeps counts by slot only; each slot maps to its legacy color.
            contents = new int[PegboardCanvas.SLOTS];
            Arrays.fill(contents, -1);
            for (int i = 0; i < Math.min(contents.length, stock.length); i++) if (stock[i] > 0) contents[i] = BeadPalette.legacyColor(i);
        }
        // A temporary canvas's load normalises the data: it clamps counts, drops rejected colours
        // and merges duplicates.
        PegboardCanvas ledger = new PegboardCanvas();
        ledger.load(0, new int[0], true, new PegboardCanvas.BoxContents(contents, stock), false);
        return new PegboardCanvas.BoxContents(ledger.colors(), ledger.stock());
    }

    public static int bagColor(CompoundTag tag) {
        // Returns -1 when the tag is absent or the colour is rejected.
        if (!tag.contains("BeadColor", Tag.TAG_INT)) return -1;
        int color = tag.getInt("BeadColor");
        if (tag.getInt("BeadDataVersion") < 2) color = BeadPalette.legacyColor(color);
        return BeadPalette.valid(color) ? color : -1;
    }

    public static void writeBox(CompoundTag tag, PegboardCanvas.BoxContents contents) {
        // Each writer stamps the version so the readers pick the current format.
        tag.putInt("BeadDataVersion", VERSION);
        tag.putIntArray("BeadColors", contents.colors());
        tag.putIntArray("Beads", contents.counts());
    }

    public static void writePixels(CompoundTag tag, int[] canvas) {
        tag.putInt("BeadDataVersion", VERSION);
        tag.putIntArray("Pixels", canvas);
    }
}
