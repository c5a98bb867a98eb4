package com.soldarel.content.pegboard;

/**
 * Tight, rectangular paper grid for a bead artwork item, cropped from a square canvas to the
 * bounding box of its placed beads.
 */
public record BeadArtworkPattern(int width, int height, int[] pixels) {
    /**
     * Each side must be between 1 and 128 inclusive.
     */
    public static boolean valid(final int width, final int height) {
        return width > 0 && height > 0 && width <= 128 && height <= 128;
    }

    public static BeadArtworkPattern crop(final int canvasSize, final int[] connectedPixels) {
        // An invalid canvas size gives an empty 0 × 0 pattern.
        if (!PegboardCanvas.validSize(canvasSize)) return new BeadArtworkPattern(0, 0, new int[0]);

        int left = canvasSize;
        int top = canvasSize;
        int right = -1;
        int bottom = -1;

        // Only pixels inside the square canvas are considered; empty or unknown colours are skipped.
        for (int i = 0; i < Math.min(connectedPixels.length, canvasSize * canvasSize); i++) {
            // Stored values are palette index + 1, so 0 and unknown colours do not widen the box.
            if (!BeadPalette.valid(connectedPixels[i] - 1)) continue;
            final int x = i % canvasSize;
            final int y = i / canvasSize;

            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, x);
            bottom = Math.max(bottom, y);
        }

        // right stays -1 only when no valid bead was found.
        if (right < 0) return new BeadArtworkPattern(0, 0, new int[0]);
        // One extra empty row and column of margin, clamped to the canvas size.
        final int width = Math.min(canvasSize, right - left + 2);
        final int height = Math.min(canvasSize, bottom - top + 2);
        final int[] cropped = new int[width * height];

        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                final int source = y * canvasSize + x;
                // Guards against pixel arrays shorter than the canvas.
                if (source >= connectedPixels.length || !BeadPalette.valid(connectedPixels[source] - 1)) continue;

                cropped[(y - top) * width + x - left] = connectedPixels[source];
            }
        }

        return new BeadArtworkPattern(width, height, cropped);
    }
}
