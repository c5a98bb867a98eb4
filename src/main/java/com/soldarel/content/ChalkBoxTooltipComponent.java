/*
 * Tooltip data for the chalk box: a copy of the colour's display stack, plus the remaining and
 * maximum chalk.
 */
package com.soldarel.content;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public record ChalkBoxTooltipComponent(ItemStack dye, int remaining, int maximum)
        implements TooltipComponent {
    public ChalkBoxTooltipComponent {
        dye = dye.copy();
    }
}
