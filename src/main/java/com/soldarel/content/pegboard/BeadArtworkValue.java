package com.soldarel.content.pegboard;

/** Emerald value of a bead artwork; 0 for one that is not a valid artwork (bad size, unknown colour, no bead). */
public final class BeadArtworkValue {
    private static final int BEADS_PER_EMERALD = 64;
    private static final int COLORS_PER_EMERALD = 4;
    private static final int MAX_VALUE = 64;

    private BeadArtworkValue() {
    }

    public static int value(final int width, final int height, final int[] pixels) {
        // Pixel data must hold exactly width×height entries.
        if (!BeadArtworkPattern.valid(width, height) || pixels == null || pixels.length != width * height) return 0;
        final boolean[] used = new boolean[BeadPalette.CODES.length];
        int beads = 0;
        int colors = 0;
        for (final int pixel : pixels) {
            // 0 is an empty peg; any other value is a palette index plus one.
            if (pixel == 0) continue;
            if (!BeadPalette.valid(pixel - 1)) return 0;
            beads++;
            if (!used[pixel - 1]) {
                used[pixel - 1] = true;
                colors++;
            }
        }
        if (beads == 0) return 0;
        // One emerald for any artwork, more for its size and for its range of colours.
        return Math.min(MAX_VALUE, 1 + beads / BEADS_PER_EMERALD + (colors - 1) / COLORS_PER_EMERALD);
    }
}
