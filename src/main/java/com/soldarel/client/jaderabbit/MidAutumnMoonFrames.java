/*
 * Swaps the vanilla moon-phase texture for an animated one while the ominous mid-autumn state is
 * active. Frames load lazily from a sheet of ten 32-pixel cells, and each is copied into the
 * top-left cell of its own 128×64 dynamic texture, matching the vanilla atlas layout. Loading is
 * attempted once until reload clears the frames. If loading fails, the affected frames stay null
 * and the vanilla texture is returned.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.Soldarel;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class MidAutumnMoonFrames {
    private static final ResourceLocation SOURCE = Soldarel.id(
            "textures/entity/jaderabbit/moon_phases.png");
    private static final ResourceLocation VANILLA = ResourceLocation.withDefaultNamespace(
            "textures/environment/moon_phases.png");
    private static final ResourceLocation[] FRAMES = new ResourceLocation[10];
    private static boolean attempted;

    /** Three ticks per frame, looping through all frames. */
    public static int frame(long gameTime) {
        // floorDiv and floorMod keep the result between 0 and 9 even for negative times; game time
        // 5 gives frame 1, and 31 gives frame 0.
        return Math.floorMod(Math.floorDiv(gameTime, 3), FRAMES.length);
    }

    public static ResourceLocation texture(ResourceLocation original) {
        // Any other texture, or the vanilla moon outside the ominous state, passes through
        // unchanged.
        if (!VANILLA.equals(original) || !MidAutumnClient.ominous()) {
            return original;
        }
        if (!attempted) {
            load();
        }
        Minecraft client = Minecraft.getInstance();
        // client.level is non-null here because ominous() only returns true when the stored level
        // equals it.
        ResourceLocation animated = FRAMES[frame(client.level.getGameTime())];
        return animated == null ? original : animated;
    }

    private static void load() {
        // The flag is set before reading, so a bad sheet is tried only once instead of every
        // frame.
        attempted = true;
        Minecraft client = Minecraft.getInstance();
        try (InputStream stream = client.getResourceManager().getResourceOrThrow(SOURCE).open();
                NativeImage sheet = NativeImage.read(stream)) {
            int columns = sheet.getWidth() / 32;
            int rows = sheet.getHeight() / 32;
            // Any grid of ten whole cells is accepted, for example 320×32, 160×64 or 32×320.
            if (sheet.getWidth() % 32 != 0 || sheet.getHeight() % 32 != 0
                    || columns * rows != FRAMES.length) {
                throw new IllegalArgumentException("Expected ten 32x32 moon frames, got "
                        + sheet.getWidth() + "x" + sheet.getHeight());
            }

            // Each frame fills the full-moon cell of a 128x64 phase atlas; the other cells stay empty.
            for (int frame = 0; frame < FRAMES.length; frame++) {
                NativeImage atlas = new NativeImage(128, 64, true);
                for (int y = 0; y < 32; y++) {
                    for (int x = 0; x < 32; x++) {
                        // Frames are read row by row: with five columns, frame 7 comes from column
                        // 2, row 1, which is source pixels x 64–95 and y 32–63.
                        atlas.setPixelRGBA(x, y, sheet.getPixelRGBA(frame % columns * 32 + x,
                                frame / columns * 32 + y));
                    }
                }
                ResourceLocation id = Soldarel.id("dynamic/mid_autumn_moon_" + frame);
                // Each frame is registered under its own id, so texture() can return it directly.
                client.getTextureManager().register(id, new DynamicTexture(atlas));
                FRAMES[frame] = id;
            }
        } catch (Exception exception) {
            // Fall back to the vanilla moon texture.
            LogUtils.getLogger().warn(
                    "Could not load animated Mid-Autumn moon; keeping vanilla full moon",
                    exception);
        }
    }

    /**
     * Releases every registered frame and resets the flag so the next texture() call loads the
     * sheet again.
     */
    public static void reload() {
        Runnable release = () -> {
            for (int i = 0; i < FRAMES.length; i++) {
                if (FRAMES[i] != null) {
                    Minecraft.getInstance().getTextureManager().release(FRAMES[i]);
                    FRAMES[i] = null;
                }
            }
            // Load the frames again on next use.
            attempted = false;
        };
        // Texture release must run on the render thread, so calls from other threads are queued
        // through recordRenderCall.
        if (RenderSystem.isOnRenderThread()) {
            release.run();
        } else {
            RenderSystem.recordRenderCall(release::run);
        }
    }

    private MidAutumnMoonFrames() {
    }
}
