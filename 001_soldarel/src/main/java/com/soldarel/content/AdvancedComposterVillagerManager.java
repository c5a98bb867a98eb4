/*
 * Steers villagers toward advanced composters, with afterVillagerTick checking once every
 * SEARCH_INTERVAL ticks. Any villager with age zero that cannot breed first fetches breeding food
 * from a locked composter. After that, only farmers go on: they empty locked composters that have
 * no breeding food, then bring crops, seeds or wheat-made bread to an unlocked one. Each step
 * finds the nearest matching composter and walks toward it until within reach of its center, and a
 * true result ends that check, so at most one walk or action starts per check.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class AdvancedComposterVillagerManager {
	/**
	 * Ticks between checks: a villager acts when its tickCount is 0, 20, 40 and so on.
	 */
	private static final int SEARCH_INTERVAL = 20;
	/**
	 * Horizontal radius in blocks; findNearest scans x and z this far either way but only two
	 * blocks up and down.
	 */
	private static final int SEARCH_RANGE = 16;
	/**
	 * Squared reach measured from the block center: 2.75 squared is 7.5625, so a villager 2.7
	 * blocks away acts while one 2.8 away walks.
	 */
	private static final double USE_DISTANCE_SQR = 2.75 * 2.75;

	private AdvancedComposterVillagerManager() {
	}

	/**
	 * Order matters: breeding food is tried before the farmer check so non-farmers take part, and
	 * clearing comes before delivery. A false result from clearing, such as no bone meal returned,
	 * falls through to delivery in the same call.
	 */
	public static void afterVillagerTick(Villager villager) {
		if (villager.tickCount % SEARCH_INTERVAL != 0 || villager.isSleeping()) {
			return;
		}
		boolean farmer = villager.getVillagerData().getProfession() == VillagerProfession.FARMER;
		boolean lacksBreedingFood = villager.getAge() == 0 && !villager.canBreed();
		if (lacksBreedingFood && collectBreedingFood(villager)) {
			return;
		}
		if (!farmer) {
			return;
		}
		if (clearUnusableLockedComposter(villager)) {
			return;
		}
		deliverHarvest(villager);
	}

	/**
	 * Returns true when it started walking or the composter accepted the food; locked pools are
	 * skipped here because the other two steps handle them.
	 */
	private static boolean deliverHarvest(Villager villager) {
		AdvancedComposterBlockEntity composter = findNearest(villager.level(), villager.blockPosition(),
				candidate -> !candidate.isFoodPoolLocked());
		if (composter == null) {
			return false;
		}
		FarmerOffering offering = findFarmerCompostable(villager.getInventory());
		if (offering.stack().isEmpty()) {
			return false;
		}
		if (villager.distanceToSqr(composter.getBlockPos().getX() + 0.5, composter.getBlockPos().getY() + 0.5,
				composter.getBlockPos().getZ() + 0.5) > USE_DISTANCE_SQR) {
			moveToComposter(villager, composter);
			return true;
		}
		// Crops and seeds go in as the inventory stack itself; the bread offering is only a
		// marker, and real wheat is spent in craftWheatBreadAndCompost.
		if (!offering.craftWheatBread()) {
			return composter.addFoodFromVillager(offering.stack());
		}
		return craftWheatBreadAndCompost(villager.getInventory(), composter);
	}

	/**
	 * Gives up before walking when the inventory has no room for the preview stack, so a full
	 * villager never heads to the composter.
	 */
	private static boolean collectBreedingFood(Villager villager) {
		AdvancedComposterBlockEntity composter = findNearest(villager.level(), villager.blockPosition(),
				candidate -> candidate.isFoodPoolLocked() && candidate.hasVillagerBreedingFood());
		if (composter == null) {
			return false;
		}
		ItemStack preview = composter.getVillagerBreedingFood();
		if (preview.isEmpty() || !villager.getInventory().canAddItem(preview)) {
			return false;
		}
		if (villager.distanceToSqr(composter.getBlockPos().getX() + 0.5, composter.getBlockPos().getY() + 0.5,
				composter.getBlockPos().getZ() + 0.5) > USE_DISTANCE_SQR) {
			moveToComposter(villager, composter);
			return true;
		}
		villager.getInventory().addItem(composter.takeVillagerBreedingFood());
		return true;
	}

	/**
	 * The farmer walks to a locked composter with no breeding food left and empties it, and the
	 * bone meal returned is thrown toward the farmer. Returns false when clearing yields nothing,
	 * letting delivery run.
	 */
	private static boolean clearUnusableLockedComposter(Villager villager) {
		AdvancedComposterBlockEntity composter = findNearest(villager.level(), villager.blockPosition(),
				candidate -> candidate.isFoodPoolLocked() && !candidate.hasVillagerBreedingFood());
		if (composter == null) {
			return false;
		}
		if (villager.distanceToSqr(composter.getBlockPos().getX() + 0.5, composter.getBlockPos().getY() + 0.5,
				composter.getBlockPos().getZ() + 0.5) > USE_DISTANCE_SQR) {
			moveToComposter(villager, composter);
			return true;
		}
		ItemStack boneMeal = composter.clearForVillagerBoneMeal();
		if (boneMeal.isEmpty()) {
			return false;
		}
		BlockPos pos = composter.getBlockPos();
		// Spawns just above the block center; velocity aims at a point 0.35 above the villager's
		// feet, scaled to length 0.24, plus 0.16 upward for an arc, and zero pickup delay allows
		// instant collection.
		ItemEntity drop = new ItemEntity(villager.level(), pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5, boneMeal);
		Vec3 towardFarmer = villager.position().add(0.0, 0.35, 0.0).subtract(drop.position());
		drop.setDeltaMovement(towardFarmer.normalize().scale(0.24).add(0.0, 0.16, 0.0));
		drop.setPickUpDelay(0);
		villager.level().addFreshEntity(drop);
		villager.level().playSound(null, pos, SoundEvents.COMPOSTER_EMPTY, SoundSource.BLOCKS, 1.0f, 1.0f);
		if (villager.level() instanceof ServerLevel serverLevel) {
			serverLevel.levelEvent(1500, pos, 0);
		}
		return true;
	}

	/**
	 * Scans a 33 by 33 by 5 box, 5445 positions, keeping the match with the smallest squared
	 * distance. Strict less-than means ties keep the first found, lowest y then x then z; returns
	 * null when none match.
	 */
	private static AdvancedComposterBlockEntity findNearest(Level level, BlockPos origin,
			Predicate<AdvancedComposterBlockEntity> filter) {
		AdvancedComposterBlockEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (int y = origin.getY() - 2; y <= origin.getY() + 2; y++) {
			for (int x = origin.getX() - SEARCH_RANGE; x <= origin.getX() + SEARCH_RANGE; x++) {
				for (int z = origin.getZ() - SEARCH_RANGE; z <= origin.getZ() + SEARCH_RANGE; z++) {
					BlockPos pos = new BlockPos(x, y, z);
					if (!(level.getBlockEntity(pos) instanceof AdvancedComposterBlockEntity composter) || !filter.test(composter)) {
						continue;
					}
					double distance = origin.distSqr(pos);
					if (distance < nearestDistance) {
						nearestDistance = distance;
						nearest = composter;
					}
				}
			}
		}
		return nearest;
	}

	/**
	 * The first slot with non-wheat seeds or crops wins, e.g. 5 wheat and 2 carrots offers the
	 * carrots; with only wheat, 3 or more yields a new bread flagged for crafting, fewer yields
	 * ItemStack.EMPTY.
	 */
	private static FarmerOffering findFarmerCompostable(SimpleContainer inventory) {
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!stack.isEmpty() && isHarvestOrSeed(stack)) {
				return new FarmerOffering(stack, false);
			}
		}
		return inventory.countItem(Items.WHEAT) >= 3
				? new FarmerOffering(new ItemStack(Items.BREAD), true)
				: new FarmerOffering(ItemStack.EMPTY, false);
	}

	private static boolean isHarvestOrSeed(ItemStack stack) {
		return !stack.is(Items.WHEAT) && (stack.is(ItemTags.VILLAGER_PLANTABLE_SEEDS)
				|| stack.is(Items.CARROT)
				|| stack.is(Items.POTATO)
				|| stack.is(Items.BEETROOT)
				|| stack.is(Soldarel.GINGER.get()));
	}

	/**
	 * Removes exactly three wheat across slots, e.g. slots of 2 and 4 lose 2 then 1, then offers
	 * one bread. If the composter refuses, three wheat are added back, possibly into another slot,
	 * and false is returned.
	 */
	private static boolean craftWheatBreadAndCompost(SimpleContainer inventory, AdvancedComposterBlockEntity composter) {
		if (inventory.countItem(Items.WHEAT) < 3) {
			return false;
		}
		int remaining = 3;
		for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!stack.is(Items.WHEAT)) {
				continue;
			}
			int amount = Math.min(remaining, stack.getCount());
			inventory.removeItem(slot, amount);
			remaining -= amount;
		}
		if (remaining != 0) {
			return false;
		}
		if (composter.addFoodFromVillager(new ItemStack(Items.BREAD))) {
			return true;
		}
		inventory.addItem(new ItemStack(Items.WHEAT, 3));
		return false;
	}

	private static void moveToComposter(Villager villager, AdvancedComposterBlockEntity composter) {
		BlockPos pos = composter.getBlockPos();
		villager.getNavigation().moveTo(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 0.65);
	}

	/**
	 * stack is the live inventory stack, a new bread when craftWheatBread is true, or
	 * ItemStack.EMPTY when nothing can be offered.
	 */
	private record FarmerOffering(ItemStack stack, boolean craftWheatBread) {
	}
}
