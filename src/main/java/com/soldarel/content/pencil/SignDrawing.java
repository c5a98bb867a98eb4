/*
 * Stores a small two-ink bitmap, up to 128 by 128, as separate black and red bit sets indexed row
 * by row, with index y * width + x. fromBytes and bytes convert to and from a packed form: black
 * bits first, then red bits only when any red exists. fromBytes rejects wrong lengths, stray
 * padding bits and pixels set in both inks. forEachSpan walks horizontal runs for rendering, and
 * Storage is the view that signs expose for their per-side drawings and pending edit.
 */
package com.soldarel.content.pencil;

import java.util.Arrays;
import java.util.BitSet;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.material.MapColor;

public final class SignDrawing {
    public static final int WIDTH = 96;
    public static final int HEIGHT = 40;
    /**
     * 96 * 40 / 8 = 480 bytes for the black layer of a default sign drawing.
     */
    public static final int BYTE_COUNT = WIDTH * HEIGHT / 8;
    public static final SignDrawing EMPTY = empty(WIDTH, HEIGHT);

    private final int width;
    private final int height;
    /**
     * The black and red sets never share a set bit; fromBytes enforces this, and ink checks black
     * first.
     */
    private final BitSet black;
    private final BitSet red;

    private SignDrawing(int width, int height, BitSet black, BitSet red) {
        this.width = width;
        this.height = height;
        this.black = black;
        this.red = red;
    }

    public enum Ink {
        BLACK(0xFF000000, MapColor.COLOR_BLACK, MapColor.Brightness.LOWEST),
        RED(0xFF000000 | RedStoneWireBlock.getColorForPower(15), MapColor.FIRE,
                MapColor.Brightness.HIGH);

        private final int argb;
        private final byte mapColor;
        private final int mapArgb;

        Ink(int argb, MapColor color, MapColor.Brightness brightness) {
            this.argb = argb;
            this.mapColor = color.getPackedId(brightness);
            int raw = color.calculateRGBColor(brightness);
            // Swaps bits 0-7 with bits 16-23 while alpha and green stay in place, so mapArgb gets
            // the same channel layout as argb.
            this.mapArgb = (raw & 0xff00ff00) | ((raw & 0xff) << 16) | ((raw >>> 16) & 0xff);
        }

        public int argb(boolean mapDisplay) {
            return mapDisplay ? mapArgb : argb;
        }

        public byte mapColor() {
            return mapColor;
        }
    }

    @FunctionalInterface
    public interface SpanConsumer {
        void accept(int start, int endExclusive, int row, Ink ink);
    }

    public interface Storage {
        SignDrawing soldarel$drawing(boolean front);

        void soldarel$setDrawing(boolean front, SignDrawing drawing);

        @Nullable
        SignDrawingEdits.Edit soldarel$edit();

        void soldarel$setEdit(@Nullable SignDrawingEdits.Edit edit);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public static SignDrawing empty(int width, int height) {
        byteCount(width, height);
        return new SignDrawing(width, height, new BitSet(), new BitSet());
    }

    private static int byteCount(int width, int height) {
        // Rejects sizes outside 1..128 on either axis; the byte count rounds up, so a 5 by 3
        // drawing needs 2 bytes.
        if (width < 1 || height < 1 || width > 128 || height > 128) {
            throw new IllegalArgumentException("Invalid drawing dimensions");
        }
        return (width * height + 7) / 8;
    }

    public static SignDrawing fromBytes(byte[] bytes) {
        return fromBytes(WIDTH, HEIGHT, bytes);
    }

    public static SignDrawing fromBytes(int width, int height, byte[] bytes) {
        int pixels = byteCount(width, height);
        // A black-only array has exactly one layer of bytes; a two-layer array must have exactly
        // twice as many.
        if (bytes.length != pixels && bytes.length != pixels * 2) {
            throw new IllegalArgumentException("Invalid drawing size");
        }
        BitSet black = BitSet.valueOf(Arrays.copyOf(bytes, pixels));
        BitSet red = BitSet.valueOf(Arrays.copyOfRange(bytes, pixels, bytes.length));
        // Bits set past width * height in the last byte are refused, so equal drawings always have
        // equal bit sets.
        if (black.length() > width * height || red.length() > width * height) {
            throw new IllegalArgumentException("Invalid drawing padding");
        }
        if (black.intersects(red)) {
            throw new IllegalArgumentException("Overlapping drawing ink");
        }
        return new SignDrawing(width, height, black, red);
    }

    public byte[] bytes() {
        int size = byteCount(width, height);
        if (red.isEmpty()) {
            // BitSet.toByteArray drops trailing zero bytes, so copyOf pads the result back to the
            // full layer size.
            return Arrays.copyOf(black.toByteArray(), size);
        }
        byte[] bytes = Arrays.copyOf(black.toByteArray(), size * 2);
        byte[] redBytes = red.toByteArray();
        // The red layer starts at offset size; its trailing zeros are already present in the
        // zero-filled array.
        System.arraycopy(redBytes, 0, bytes, size, redBytes.length);
        return bytes;
    }

    public boolean isEmpty() {
        return black.isEmpty() && red.isEmpty();
    }

    public boolean pixel(int x, int y) {
        return ink(x, y) != null;
    }

    public @Nullable Ink ink(int x, int y) {
        // Coordinates out of range read as no ink instead of throwing.
        if (x < 0 || x >= width || y < 0 || y >= height) return null;
        int index = y * width + x;
        if (black.get(index)) return Ink.BLACK;
        return red.get(index) ? Ink.RED : null;
    }

    public void forEachSpan(SpanConsumer consumer) {
        forEachSpan(black, Ink.BLACK, consumer);
        forEachSpan(red, Ink.RED, consumer);
    }

    /**
     * Each run ends at the next clear bit or at the row's end, whichever is first, so a span never
     * wraps. With width 96 and bits 94 to 97 set, this gives (94, 96, row 0) and then (0, 2, row
     * 1).
     */
    private void forEachSpan(BitSet pixels, Ink ink, SpanConsumer consumer) {
        for (int i = pixels.nextSetBit(0); i >= 0; i = pixels.nextSetBit(i)) {
            int row = i / width;
            int end = Math.min(pixels.nextClearBit(i), (row + 1) * width);
            consumer.accept(i - row * width, end - row * width, row, ink);
            i = end;
        }
    }

    public static SignDrawing get(SignBlockEntity sign, boolean front) {
        return ((Storage) sign).soldarel$drawing(front);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SignDrawing drawing
                && width == drawing.width
                && height == drawing.height
                && black.equals(drawing.black)
                && red.equals(drawing.red);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * (31 * width + height) + black.hashCode()) + red.hashCode();
    }
}
