/*
 * Shapeless crafting rule that installs one upgrade into a binoculars helmet when the grid holds
 * exactly that helmet and one recognised material. matches and assemble apply the same checks
 * through findHelmet and findUpgrade. The result is a single copy of the input helmet with the
 * material's bit added, keeping its other data.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class BinocularsHelmetUpgradeRecipe extends CustomRecipe {
	public BinocularsHelmetUpgradeRecipe(CraftingBookCategory category) {
		super(category);
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		// Exactly two items; together with the scans below, this means one helmet plus one
		// material.
		if (countNonEmpty(input) != 2) {
			return false;
		}

		ItemStack helmet = findHelmet(input);
		BinocularsHelmetUpgrade upgrade = findUpgrade(input);
		// For example, a helmet with mask 1 plus a diamond gives TREASURE; the count of 1 is under
		// 2 and bit 8 is unset, so it matches, and assemble yields mask 9.
		return !helmet.isEmpty()
				&& upgrade != null
				&& BinocularsHelmetItem.upgradeCount(helmet) < BinocularsHelmetUpgrade.MAX_UPGRADES
				&& !BinocularsHelmetItem.hasUpgrade(helmet, upgrade);
	}

	@Override
	public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
		ItemStack helmet = findHelmet(input);
		BinocularsHelmetUpgrade upgrade = findUpgrade(input);
		// Repeats the checks of matches so that a call without a prior match still returns EMPTY
		// instead of an invalid helmet.
		if (helmet.isEmpty()
				|| upgrade == null
				|| BinocularsHelmetItem.upgradeCount(helmet) >= BinocularsHelmetUpgrade.MAX_UPGRADES
				|| BinocularsHelmetItem.hasUpgrade(helmet, upgrade)) {
			return ItemStack.EMPTY;
		}

		// Copying keeps the helmet's durability, open flag and earlier upgrades; the count is
		// forced to one.
		ItemStack result = helmet.copyWithCount(1);
		BinocularsHelmetItem.installUpgrade(result, upgrade);
		return result;
	}

	@Override
	public boolean canCraftInDimensions(int width, int height) {
		// Any grid with at least two cells fits, including the 2x2 inventory grid.
		return width * height >= 2;
	}

	@Override
	public ItemStack getResultItem(HolderLookup.Provider registries) {
		// Shown as a plain helmet; the real result depends on the input helmet and material.
		return new ItemStack(Soldarel.BINOCULARS_HELMET.get());
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		return Soldarel.BINOCULARS_HELMET_UPGRADE.get();
	}

	@Override
	public NonNullList<Ingredient> getIngredients() {
		// For display only: the potion entries admit any potion, while only night-vision potions
		// pass matches.
		return NonNullList.of(
				Ingredient.EMPTY,
				Ingredient.of(Soldarel.BINOCULARS_HELMET.get()),
				Ingredient.of(
						Items.POTION,
						Items.SPLASH_POTION,
						Items.LINGERING_POTION,
						Items.SOUL_CAMPFIRE,
						Items.COMPASS,
						Items.DIAMOND,
						Items.INK_SAC,
						Items.GLOW_INK_SAC));
	}

	private static int countNonEmpty(CraftingInput input) {
		int count = 0;
		for (ItemStack stack : input.items()) {
			if (!stack.isEmpty()) {
				count++;
			}
		}
		return count;
	}

	private static ItemStack findHelmet(CraftingInput input) {
		ItemStack found = ItemStack.EMPTY;
		for (ItemStack stack : input.items()) {
			if (stack.is(Soldarel.BINOCULARS_HELMET.get())) {
				// A second helmet fails the search.
				if (!found.isEmpty()) {
					return ItemStack.EMPTY;
				}
				found = stack;
			} else if (!stack.isEmpty() && BinocularsHelmetUpgrade.fromMaterial(stack) == null) {
				return ItemStack.EMPTY;
			}
		}
		return found;
	}

	private static BinocularsHelmetUpgrade findUpgrade(CraftingInput input) {
		BinocularsHelmetUpgrade found = null;
		for (ItemStack stack : input.items()) {
			if (stack.isEmpty() || stack.is(Soldarel.BINOCULARS_HELMET.get())) {
				continue;
			}

			BinocularsHelmetUpgrade upgrade = BinocularsHelmetUpgrade.fromMaterial(stack);
			// Returns null for an unknown item or a second material.
			if (upgrade == null || found != null) {
				return null;
			}

			found = upgrade;
		}
		return found;
	}
}
