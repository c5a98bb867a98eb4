/*
 * Wraps a rune's entity preview tag as a tooltip component, copying it on construction.
 */
package com.soldarel.content.projector;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public record RunePreview(CompoundTag entityData) implements TooltipComponent {
	public RunePreview { entityData = entityData.copy(); }
}
