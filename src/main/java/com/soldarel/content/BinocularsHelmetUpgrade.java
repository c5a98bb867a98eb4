/*
 * Lists the five helmet upgrades, each owning one bit of the stored upgrade mask and an id used
 * for its translation keys and criterion name. Also maps between upgrades and the crafting items
 * that install them.
 */
package com.soldarel.content;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

public enum BinocularsHelmetUpgrade {
	NIGHT_VISION(1 << 0, "night_vision"),
	DANGER_SENSE(1 << 1, "danger_sense"),
	DISTANCE(1 << 2, "distance"),
	TREASURE(1 << 3, "treasure"),
	MONOCHROME(1 << 4, "monochrome");

	/**
	 * Cap on installed upgrades, enforced by the upgrade recipe and used for the tooltip count and
	 * the number of icons.
	 */
	public static final int MAX_UPGRADES = 2;

	private final int mask;
	private final String id;

	BinocularsHelmetUpgrade(int mask, String id) {
		this.mask = mask;
		this.id = id;
	}

	public int mask() {
		return mask;
	}

	public String translationKey() {
		return "tooltip.soldarel.binoculars_helmet.upgrade." + id;
	}

	public String descriptionTranslationKey() {
		return translationKey() + ".description";
	}

	public String advancementCriterion() {
		return id;
	}

	public boolean isInstalled(int mask) {
		// Tests only this upgrade's bit; for example, mask 9 holds NIGHT_VISION (1) and TREASURE
		// (8) but not DISTANCE (4).
		return (mask & this.mask) != 0;
	}

	/**
	 * Returns a new display stack on each call; it is the icon shown in tooltips, not the only
	 * accepted input.
	 */
	public ItemStack materialStack() {
		return switch (this) {
			case NIGHT_VISION -> PotionContents.createItemStack(Items.POTION, Potions.NIGHT_VISION);
			case DANGER_SENSE -> new ItemStack(Items.SOUL_CAMPFIRE);
			case DISTANCE -> new ItemStack(Items.COMPASS);
			case TREASURE -> new ItemStack(Items.DIAMOND);
			case MONOCHROME -> new ItemStack(Items.INK_SAC);
		};
	}

	public static BinocularsHelmetUpgrade fromMaterial(ItemStack stack) {
		if (isNightVisionPotion(stack)) {
			return NIGHT_VISION;
		}
		if (stack.is(Items.SOUL_CAMPFIRE)) {
			return DANGER_SENSE;
		}
		if (stack.is(Items.COMPASS)) {
			return DISTANCE;
		}
		if (stack.is(Items.DIAMOND)) {
			return TREASURE;
		}
		// Glow ink sacs are accepted too, though the icon shown is the plain ink sac.
		if (stack.is(Items.INK_SAC) || stack.is(Items.GLOW_INK_SAC)) {
			return MONOCHROME;
		}

		// Null marks an item that installs nothing, and the recipe treats it as a mismatch.
		return null;
	}

	public static boolean isNightVisionPotion(ItemStack stack) {
		if (!stack.is(Items.POTION) && !stack.is(Items.SPLASH_POTION) && !stack.is(Items.LINGERING_POTION)) {
			return false;
		}

		PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
		// A plain, splash or lingering potion counts if any of its effects, base or custom, is
		// night vision.
		for (MobEffectInstance effect : contents.getAllEffects()) {
			if (effect.is(MobEffects.NIGHT_VISION)) {
				return true;
			}
		}

		return false;
	}
}
