// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    /**
     * Minecraft's Mode has more modes and per-mode vertex counts.
     */
    public enum Mode {
        LINES,
        TRIANGLE_FAN,
        QUADS
    }
}
