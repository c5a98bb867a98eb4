// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphics;

public class TooltipRenderUtil {
    /**
     * Draws nothing, unlike the game.
     */
    public static void renderTooltipBackground(GuiGraphics graphics, int x, int y, int width, int height, int z) {
    }
}
