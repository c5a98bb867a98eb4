/*
 * Carries the material icons of a helmet's installed upgrades for its tooltip image, holding at
 * most MAX_UPGRADES entries, each an independent copy.
 */
package com.soldarel.content;

import java.util.List;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public record BinocularsHelmetTooltipComponent(List<ItemStack> materials) implements TooltipComponent {
	public BinocularsHelmetTooltipComponent {
		// Keep copies of at most two material icons.
		materials = materials.stream()
				.limit(BinocularsHelmetUpgrade.MAX_UPGRADES)
				.map(ItemStack::copy)
				.toList();
	}
}
