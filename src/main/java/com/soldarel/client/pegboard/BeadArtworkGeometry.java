/*
 * Turns a grid of palette-indexed pixels into the faces of a thin bead slab, passing each visible
 * face to a callback with its color and a cell rectangle inside the unit square. The grid is
 * scaled by its larger side and centered. Every occupied cell gets a front and a back face. A side
 * face is emitted only where the neighbouring cell is empty or off the grid, so sides shared by
 * two beads are never produced. Pixels store palette index plus one, and a cell counts as occupied
 * only when that index passes BeadPalette.valid.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadArtworkPattern;
import com.soldarel.content.pegboard.BeadPalette;

public final class BeadArtworkGeometry {
    public static final float HALF_DEPTH = 0.03125F;

    public enum Face {
        FRONT,
        BACK,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    @FunctionalInterface
    public interface FaceConsumer {
        /**
         * u0/v0 and u1/v1 are the cell's lower-left and upper-right corners in the unit square,
         * with v growing upward.
         */
        void accept(Face face, int color, float u0, float v0, float u1, float v1);
    }

    public static void visit(int size, int[] pixels, FaceConsumer faces) {
        visit(size, size, pixels, faces);
    }

    public static void visit(int width, int height, int[] pixels, FaceConsumer faces) {
        if (!BeadArtworkPattern.valid(width, height)) {
            return;
        }
        // Example: width 4 and height 2 give scale 0.25, originX 0 and originY 0.25, so the art
        // fills the width and is centered vertically.
        float scale = 1F / Math.max(width, height);
        float originX = (1F - width * scale) / 2F;
        float originY = (1F - height * scale) / 2F;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                if (!occupied(width, height, pixels, column, row)) {
                    continue;
                }
                int color = pixels[row * width + column] - 1;
                float u0 = originX + column * scale;
                float u1 = originX + (column + 1) * scale;
                // Rows run top-down but v runs upward, so the row is flipped; with height 2, row 0
                // spans v 0.5 to 0.75.
                float v0 = originY + (height - row - 1) * scale;
                float v1 = originY + (height - row) * scale;
                faces.accept(Face.FRONT, color, u0, v0, u1, v1);
                faces.accept(Face.BACK, color, u0, v0, u1, v1);
                if (!occupied(width, height, pixels, column - 1, row)) {
                    faces.accept(Face.LEFT, color, u0, v0, u1, v1);
                }
                if (!occupied(width, height, pixels, column + 1, row)) {
                    faces.accept(Face.RIGHT, color, u0, v0, u1, v1);
                }
                // row - 1 is the cell visually above, so an empty one there exposes the top face.
                if (!occupied(width, height, pixels, column, row - 1)) {
                    faces.accept(Face.TOP, color, u0, v0, u1, v1);
                }
                if (!occupied(width, height, pixels, column, row + 1)) {
                    faces.accept(Face.BOTTOM, color, u0, v0, u1, v1);
                }
            }
        }
    }

    /**
     * Out-of-grid neighbours and arrays shorter than width*height count as empty rather than
     * throwing.
     */
    private static boolean occupied(int width, int height, int[] pixels, int column, int row) {
        return column >= 0
                && row >= 0
                && column < width
                && row < height
                && row * width + column < pixels.length
                && BeadPalette.valid(pixels[row * width + column] - 1);
    }

    private BeadArtworkGeometry() {
    }
}
