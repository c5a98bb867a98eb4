// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package com.mojang.blaze3d.font;

public interface SheetGlyphInfo {
    int getPixelWidth();

    int getPixelHeight();

    void upload(int x, int y);

    boolean isColored();

    float getOversample();

    default float getBearingTop() {
        return 3.0F;
    }
}
