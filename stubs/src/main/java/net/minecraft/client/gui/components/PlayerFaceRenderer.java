// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

/** Draws nothing. */
public class PlayerFaceRenderer {
    public static void draw(GuiGraphics guiGraphics, PlayerSkin skin, int x, int y, int size) {
    }
}
