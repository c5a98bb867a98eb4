/*
 * Tooltip image that draws each required material stack in one row, 20 pixels per stack, with its
 * count decorations.
 */
package com.soldarel.client;

import com.soldarel.content.BinocularsHelmetTooltipComponent;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.item.ItemStack;

public final class ClientBinocularsHelmetTooltip implements ClientTooltipComponent {
    private final BinocularsHelmetTooltipComponent data;

    public ClientBinocularsHelmetTooltip(BinocularsHelmetTooltipComponent data) {
        this.data = data;
    }

    @Override
    public int getHeight() {
        return 20;
    }

    @Override
    public int getWidth(Font font) {
        // At least 20 pixels wide, so an empty list still reserves one slot; three materials give
        // 60.
        return Math.max(20, data.materials().size() * 20);
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
        for (int i = 0; i < data.materials().size(); i++) {
            ItemStack stack = data.materials().get(i);
            int drawX = x + i * 20;
            // Icons sit one pixel below the top of the 20-pixel row.
            graphics.renderItem(stack, drawX, y + 1);
            graphics.renderItemDecorations(font, stack, drawX, y + 1);
        }
    }
}
