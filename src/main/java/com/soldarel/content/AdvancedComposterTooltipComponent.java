/*
 * Carries the image tooltip data: the constructor keeps only the first four icons and copies each,
 * and every ContentIcon copies its tag, so later edits to the passed tags never reach the tooltip.
 */
package com.soldarel.content;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public record AdvancedComposterTooltipComponent(
		List<ContentIcon> contents,
		float nutritionPool,
		float saturationPool) implements TooltipComponent {
	public AdvancedComposterTooltipComponent {
		contents = contents.stream()
				.limit(4)
				.map(ContentIcon::copy)
				.toList();
	}

	public record ContentIcon(CompoundTag stackTag, int count) {
		public ContentIcon {
			stackTag = stackTag.copy();
		}

		private ContentIcon copy() {
			return new ContentIcon(stackTag, count);
		}
	}
}
