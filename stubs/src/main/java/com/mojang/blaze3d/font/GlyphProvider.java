// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package com.mojang.blaze3d.font;

import it.unimi.dsi.fastutil.ints.IntSet;
import javax.annotation.Nullable;
import net.minecraft.client.gui.font.FontOption;

public interface GlyphProvider extends AutoCloseable {
    @Override
    default void close() {
    }

    @Nullable
    default GlyphInfo getGlyph(int codepoint) {
        return null;
    }

    IntSet getSupportedGlyphs();

    record Conditional(GlyphProvider provider, FontOption.Filter filter) {
    }
}
