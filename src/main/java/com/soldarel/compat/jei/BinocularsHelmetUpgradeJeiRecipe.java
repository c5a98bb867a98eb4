/*
 * Holds the three stacks shown on one helmet upgrade page.
 */
package com.soldarel.compat.jei;

import net.minecraft.world.item.ItemStack;

public record BinocularsHelmetUpgradeJeiRecipe(ItemStack helmet, ItemStack material, ItemStack result) {
}
