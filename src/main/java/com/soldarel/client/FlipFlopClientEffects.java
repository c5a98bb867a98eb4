/*
 * Holds the client state for two effects. One is a footprint overlay placed at a random spot, size
 * and tilt that fades out as its tick count runs down. The other turns and wobbles the view of a
 * dazed player. showFootprintOverlay sets the state, clientTick spins the view and counts the
 * overlay down, and renderFootprintOverlay draws it.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class FlipFlopClientEffects {
    private static final ResourceLocation FOOTPRINT_TEXTURE = Soldarel.id("textures/gui/foot_print.png");
    /**
     * Texture pixel size, used both for the aspect ratio and to blit the whole image.
     */
    private static final int FOOTPRINT_TEXTURE_WIDTH = 1290;
    private static final int FOOTPRINT_TEXTURE_HEIGHT = 1540;

    private static final RandomSource RANDOM = RandomSource.create();
    private static int footprintTicks;
    /**
     * Starts at 1 so the alpha division never divides by zero.
     */
    private static int footprintMaxTicks = 1;
    private static float footprintX = 0.5F;
    private static float footprintY = 0.5F;
    private static float footprintSize = 0.68F;
    private static float footprintRotation;

    private FlipFlopClientEffects() {
    }

    public static void showFootprintOverlay(int durationTicks) {
        // The remaining time keeps the longer duration, but the maximum is reset. For example,
        // with 40 ticks left and a new 20, alpha clamps at 1 until fewer than 20 ticks remain.
        footprintTicks = Math.max(footprintTicks, durationTicks);
        footprintMaxTicks = Math.max(1, durationTicks);
        // Centre lands at 0.22–0.78 of the width and 0.18–0.68 of the height, size 0.58–0.80, tilt
        // ±28°.
        footprintX = 0.22F + RANDOM.nextFloat() * 0.56F;
        footprintY = 0.18F + RANDOM.nextFloat() * 0.50F;
        footprintSize = 0.58F + RANDOM.nextFloat() * 0.22F;
        footprintRotation = -28.0F + RANDOM.nextFloat() * 56.0F;
    }

    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Dazed players keep spinning and their view pitch wobbles
        if (player != null && player.hasEffect(Soldarel.DAZED_EFFECT)) {
            // Yaw turns 7.5° per tick, a full turn every 48 ticks, while pitch swings by up to 2°
            // per tick and is clamped to ±80°.
            float wobble = Mth.sin(player.tickCount * 0.55F) * 2.0F;
            player.setYRot(player.getYRot() + 7.5F);
            player.setXRot(Mth.clamp(player.getXRot() + wobble, -80.0F, 80.0F));
        }

        if (footprintTicks > 0) {
            footprintTicks--;
        }
    }

    public static void renderFootprintOverlay(GuiGraphics guiGraphics) {
        if (footprintTicks <= 0) {
            return;
        }

        // Alpha falls linearly from 1 to 0 as the ticks run out.
        float alpha = Mth.clamp(footprintTicks / (float) footprintMaxTicks, 0.0F, 1.0F);
        int screenWidth = guiGraphics.guiWidth();
        int screenHeight = guiGraphics.guiHeight();
        // Height is a share of the smaller screen side, at least 96; width keeps the texture
        // ratio. For example, 480×270 at size 0.68 gives height 183 and width 153.
        int drawHeight = Math.max(96, Mth.floor(Math.min(screenWidth, screenHeight) * footprintSize));
        int drawWidth = Mth.floor(drawHeight * (float) FOOTPRINT_TEXTURE_WIDTH / FOOTPRINT_TEXTURE_HEIGHT);
        int centerX = Mth.floor(screenWidth * footprintX);
        int centerY = Mth.floor(screenHeight * footprintY);

        guiGraphics.pose().pushPose();
        // Translating to the centre before rotating makes the tilt pivot on the footprint, which
        // is then blitted offset by half its size.
        guiGraphics.pose().translate(centerX, centerY, 0.0F);
        guiGraphics.pose().mulPose(Axis.ZP.rotationDegrees(footprintRotation));
        // Tints the texture black, at most 78% opaque.
        guiGraphics.setColor(0.0F, 0.0F, 0.0F, 0.78F * alpha);
        guiGraphics.blit(
                FOOTPRINT_TEXTURE,
                -drawWidth / 2,
                -drawHeight / 2,
                drawWidth,
                drawHeight,
                0.0F,
                0.0F,
                FOOTPRINT_TEXTURE_WIDTH,
                FOOTPRINT_TEXTURE_HEIGHT,
                FOOTPRINT_TEXTURE_WIDTH,
                FOOTPRINT_TEXTURE_HEIGHT
        );
        guiGraphics.pose().popPose();
        // Resets the tint so later GUI drawing is not darkened.
        guiGraphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
