/*
 * Draws a translucent fill over the 16 by 16 slot area of any stack that is disguised but not
 * brushed, as an extra decoration on top of the item.
 */
package com.soldarel.client;

import com.soldarel.content.GingerItem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;

public final class GingerGuiDecorator implements IItemDecorator {
    @Override
    public boolean render(GuiGraphics graphics, Font font, ItemStack stack, int x, int y) {
        if (GingerItem.isDisguised(stack) && !GingerItem.isBrushedDisguise(stack)) {
            graphics.fill(x, y, x + 16, y + 16, 0x35FF8E26);
        }
        return false;
    }
}
