/*
 * Holds a restart-bound list of extra item ids accepted as smithing bases for bead artwork, and
 * tests stacks against it. Each entry must pass validId. Ids of items that are not installed pass
 * validation but match no stack.
 */
package com.soldarel;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class PegbeadConfig {
	public static final ModConfigSpec SPEC;
	public static final ModConfigSpec.ConfigValue<List<? extends String>> ADDITIONAL_ITEMS;

	static {
		var builder = new ModConfigSpec.Builder();
		ADDITIONAL_ITEMS = builder.comment(
			"Extra item IDs allowed as smithing bases for bead artwork. Existing tool/armor/backpack support remains enabled.",
			"Example: [\"minecraft:apple\", \"othermod:custom_item\"]. Unknown but valid IDs are ignored until that mod is installed.",
			"Server-authoritative. Re-enter the world / restart the server after changes.")
			.translation("soldarel.configuration.additional_decoratable_items").worldRestart()
			.defineListAllowEmpty("additional_decoratable_items", List.of(),
				() -> "minecraft:apple", PegbeadConfig::validId);
		SPEC = builder.build();
	}

	/**
	 * Rejects non-strings, ids over 256 characters, ids without a colon, ids that cannot be parsed
	 * and "minecraft:air". For example, "apple" fails because it has no colon.
	 */
	public static boolean validId(Object value) {
		return value instanceof String id && id.length() <= 256 && id.contains(":")
			&& ResourceLocation.tryParse(id) != null && !id.equals("minecraft:air");
	}

	/**
	 * Empty stacks are never allowed, and nothing is allowed before the config loads; the match
	 * compares the full namespaced id string.
	 */
	public static boolean allows(ItemStack stack) {
		return !stack.isEmpty() && SPEC.isLoaded() && ADDITIONAL_ITEMS.get()
			.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
	}

	private PegbeadConfig() {}
}
