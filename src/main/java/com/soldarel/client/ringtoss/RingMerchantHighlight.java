/*
 * Client-side marking of the special ring offers in a merchant trade list. isSpecialOffer tests an
 * offer's result stack, and render paints a framed band behind each matching row among the seven
 * rows shown at once. The caller passes the trade list and its own scroll position and panel
 * origin.
 */
package com.soldarel.client.ringtoss;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.trading.MerchantOffers;

public final class RingMerchantHighlight {
    private RingMerchantHighlight() {
    }

    /**
     * True only when the result carries custom data whose "RingOffer" entry is an int tag of zero
     * or more. A missing component, a missing key, a key of another tag type or a negative value
     * all give false.
     */
    public static boolean isSpecialOffer(ItemStack result) {
        CustomData customData = result.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return false;
        }
        CompoundTag tag = customData.copyTag();
        return tag.contains("RingOffer", Tag.TAG_INT) && tag.getInt("RingOffer") >= 0;
    }

    public static void render(GuiGraphics graphics, MerchantOffers offers, int scrollOff, int leftPos, int topPos) {
        // The scroll offset is used only when there are more than seven offers, and negatives are
        // raised to 0.
        int start = offers.size() > 7 ? Math.max(0, scrollOff) : 0;
        for (int row = 0; row < 7 && start + row < offers.size(); row++) {
            if (!isSpecialOffer(offers.get(start + row).getResult())) {
                continue;
            }
            int x = leftPos + 5;
            // Each row is 20 pixels tall from topPos + 18, so the row at index 2 starts at topPos
            // + 58.
            int y = topPos + 18 + row * 20;

            // A translucent gradient fills an 86 by 18 area, then one-pixel lines frame it, with
            // one colour on the top and left and another on the bottom and right.
            graphics.fillGradient(x + 1, y + 1, x + 87, y + 19, 0x88F4D56C, 0x88C99A32);
            graphics.fill(x + 1, y + 1, x + 87, y + 2, 0xFFE9C763);
            graphics.fill(x + 1, y + 18, x + 87, y + 19, 0xFF9B742B);
            graphics.fill(x + 1, y + 2, x + 2, y + 18, 0xFFE9C763);
            graphics.fill(x + 86, y + 2, x + 87, y + 18, 0xFF9B742B);
        }
    }
}
