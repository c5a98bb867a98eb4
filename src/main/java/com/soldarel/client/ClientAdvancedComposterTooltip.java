/*
 * Tooltip image for an advanced composter: a row of item icons for its contents and, while Shift
 * is held, two lines with its nutrition and saturation pools.
 */
package com.soldarel.client;

import com.soldarel.content.AdvancedComposterTooltipComponent;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.item.ItemStack;

public final class ClientAdvancedComposterTooltip implements ClientTooltipComponent {
    private final AdvancedComposterTooltipComponent data;

    public ClientAdvancedComposterTooltip(AdvancedComposterTooltipComponent data) {
        this.data = data;
    }

    @Override
    public int getHeight() {
        // 20 pixels for the icon row, plus two 11-pixel text lines while Shift is held.
        return Screen.hasShiftDown() ? 42 : 20;
    }

    @Override
    public int getWidth(Font font) {
        int width = data.contents().size() * 20;
        if (!Screen.hasShiftDown()) return width;
        // Width is reserved for the wider label with a three-digit placeholder, so the tooltip
        // does not resize as pool values change within that width.
        return Math.max(width, Math.max(font.width("饱食度池: 000.0"), font.width("饱和度池: 000.0")));
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        // Stacks are parsed from stored tags, which needs the level's registry access.
        if (minecraft.level == null) return;
        for (int i = 0; i < data.contents().size(); i++) {
            AdvancedComposterTooltipComponent.ContentIcon entry = data.contents().get(i);
            // The shown count comes from the entry, not from the parsed tag.
            ItemStack stack = ItemStack.parseOptional(minecraft.level.registryAccess(), entry.stackTag()).copyWithCount(entry.count());
            int drawX = x + i * 20;
            graphics.renderItem(stack, drawX, y + 1);
            graphics.renderItemDecorations(font, stack, drawX, y + 1);
        }
        if (Screen.hasShiftDown()) {
            // Locale.ROOT keeps a dot as the decimal separator; 12.345 prints as 12.3.
            graphics.drawString(font, String.format(Locale.ROOT, "饱食度池: %.1f", data.nutritionPool()), x, y + 21, 0xFFD8D8D8, false);
            graphics.drawString(font, String.format(Locale.ROOT, "饱和度池: %.1f", data.saturationPool()), x, y + 32, 0xFFD8D8D8, false);
        }
    }
}
