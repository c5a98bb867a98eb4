// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package com.mojang.blaze3d.platform;

/** Holds its size; there is no GLFW window (handle 0). */
public final class Window {
    private final int width;
    private final int height;

    /** Stand-in only: the real window is opened through GLFW. */
    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }
}
