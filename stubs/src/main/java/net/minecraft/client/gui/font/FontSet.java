// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.gui.font;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.mojang.blaze3d.font.GlyphProvider;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/** Holds the glyph providers given at reload; bakes no glyph textures. */
public class FontSet implements AutoCloseable {
    private final List<GlyphProvider.Conditional> providers = new ArrayList<>();

    public FontSet(TextureManager textureManager, ResourceLocation name) {
    }

    public void reload(List<GlyphProvider.Conditional> providers, Set<FontOption> options) {
        this.providers.clear();
        this.providers.addAll(providers);
    }

    @Override
    public void close() {
        providers.clear();
    }
}
