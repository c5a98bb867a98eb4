/*
 * Serves server-sent chat icons as a runtime font for BeadSpeakerChat.FONT. accept stores a 32x32
 * ARGB image per new codepoint and marks the font dirty. font() creates the FontSet lazily and,
 * whenever it is dirty, reloads it with one Provider that reads IMAGES live, so icons received
 * since the last lookup show up on the next one. reload() closes the FontSet so it is rebuilt on
 * demand. Logging out also drops all images and the preview cache, so icons do not carry over to
 * the next server.
 */
package com.soldarel.client.pegboard;

import com.soldarel.Soldarel;
import com.soldarel.content.pegboard.BeadSpeakerChat;
import com.soldarel.network.BeadSpeakerPayloads;
import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.SheetGlyphInfo;
import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class BeadChatFont {
    /**
     * Keyed by codepoint; values are copies of the packet arrays, so later changes to a packet
     * cannot alter a stored icon.
     */
    private static final Map<Integer, int[]> IMAGES = new HashMap<>();
    private static FontSet font;
    private static boolean dirty;

    public static void accept(BeadSpeakerPayloads.Icons packet) {
        for (BeadSpeakerPayloads.Icon icon : packet.icons()) {
            // The first image for a codepoint wins; repeats are ignored and do not force a font
            // reload.
            if (!IMAGES.containsKey(icon.codepoint())) {
                IMAGES.put(icon.codepoint(), icon.rgba().clone());
                dirty = true;
            }
        }
    }

    public static FontSet font(ResourceLocation id) {
        if (!id.equals(BeadSpeakerChat.FONT)) {
            // Only the bead chat font is built here; any other id gets null.
            return null;
        }
        if (font == null) {
            font = new FontSet(Minecraft.getInstance().getTextureManager(), Soldarel.id("bead_chat_runtime"));
            // A new FontSet starts empty, so it must be loaded once before first use.
            dirty = true;
        }
        if (dirty) {
            // The Provider lists the codepoints present in IMAGES at reload time, which is why
            // each new icon has to set dirty.
            font.reload(List.of(new GlyphProvider.Conditional(new Provider(), FontOption.Filter.ALWAYS_PASS)), Set.of());
            dirty = false;
        }
        return font;
    }

    public static void reload() {
        if (font != null) {
            font.close();
            font = null;
        }
        dirty = true;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reload();
        // Images are cleared after reload has marked the font dirty, so the next font() call
        // rebuilds it with no glyphs.
        IMAGES.clear();
        BeadChatPreviewScreen.clearCache();
    }

    private static final class Provider implements GlyphProvider {
        @Override
        public IntSet getSupportedGlyphs() {
            // Returns a copy, so later puts into IMAGES do not change a set the FontSet already
            // holds.
            return new IntOpenHashSet(IMAGES.keySet());
        }

        @Override
        public GlyphInfo getGlyph(int codepoint) {
            int[] rgba = IMAGES.get(codepoint);
            if (rgba == null) {
                return null;
            }
            return new GlyphInfo() {
                @Override
                public float getAdvance() {
                    // Each icon advances the text by 10 units, whatever its pixel content.
                    return 10.0F;
                }

                @Override
                public float getBoldOffset() {
                    return 0F;
                }

                @Override
                public BakedGlyph bake(Function<SheetGlyphInfo, BakedGlyph> output) {
                    // rgba is read row-major as 32x32, so it needs at least 1024 entries. The
                    // image is closed when this block ends, so upload has to run while
                    // output.apply is in progress.
                    try (NativeImage image = new NativeImage(32, 32, true)) {
                        for (int y = 0; y < 32; y++) {
                            for (int x = 0; x < 32; x++) {
                                // Example: 0x80112233 becomes 0x80332211 below.
                                int argb = rgba[y * 32 + x];
                                // swap red and blue channels for NativeImage's ABGR layout
                                int abgr = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >>> 16) & 0xFF;
                                image.setPixelRGBA(x, y, abgr);
                            }
                        }
                        return output.apply(new SheetGlyphInfo() {
                            @Override
                            public int getPixelWidth() {
                                return 32;
                            }

                            @Override
                            public int getPixelHeight() {
                                return 32;
                            }

                            @Override
                            public float getOversample() {
                                // With 4x oversampling, the 32 pixels take up 8 units of text
                                // height.
                                return 4.0F;
                            }

                            @Override
                            public float getBearingTop() {
                                return 7.0F;
                            }

                            @Override
                            public boolean isColored() {
                                return true;
                            }

                            @Override
                            public void upload(int x, int y) {
                                // Always copies the whole 32x32 image from its origin to the sheet
                                // slot given by x and y.
                                image.upload(0, x, y, 0, 0, 32, 32, false, false);
                            }
                        });
                    }
                }
            };
        }
    }

    private BeadChatFont() {
    }
}
