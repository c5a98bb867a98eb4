/*
 * Sends villagers to advanced composters to fetch breeding food, clear spent composters and
 * deliver crops. On every twentieth tick of an awake villager, the steps run in a fixed order.
 * First, an adult that cannot breed takes breeding food from a locked composter; this applies to
 * any profession. Then a farmer turns a locked composter with no breeding food into bone meal.
 * Otherwise the farmer delivers crops, seeds or bread made from three wheat to an unlocked
 * composter. Each step walks the villager over when it is too far away, and returns true to end
 * the tick's work.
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class AdvancedComposterVillagerManager {
    /**
     * The manager acts only when the villager's own tickCount is a multiple of this value, so each
     * villager tries once every 20 ticks.
     */
    private static final int SEARCH_INTERVAL = 20;
    /**
     * This is the half-width in blocks of the square searched around the villager on the X and Z
     * axes.
     */
    private static final int SEARCH_RANGE = 16;
    /**
     * The value is 2.75 squared, so the villager must be within 2.75 blocks of the composter's
     * centre to use it.
     */
    private static final double USE_DISTANCE_SQR = 7.5625;

    private AdvancedComposterVillagerManager() {
    }

    public static void afterVillagerTick(Villager villager) {
        if (villager.tickCount % SEARCH_INTERVAL != 0 || villager.isSleeping()) return;

        boolean farmer = villager.getVillagerData().getProfession() == VillagerProfession.FARMER;
        // Age 0 means an adult, and canBreed being false means it still lacks what breeding needs.
        boolean needsBreedingFood = villager.getAge() == 0 && !villager.canBreed();
        // Breeding food is handled before farm work for any profession; a true result means the
        // villager walked or took food this tick.
        if (needsBreedingFood && collectBreedingFood(villager)) return;
        if (!farmer) return;
        // A farmer clears a locked composter with no breeding food before it will deliver
        // anything.
        if (clearUnusableLockedComposter(villager)) return;
        if (deliverHarvest(villager)) return;
    }

    private static boolean deliverHarvest(Villager villager) {
        FarmerOffering offering = findFarmerCompostable(villager.getInventory());
        if (offering.stack().isEmpty()) return false;

        // Only composters whose food pool is not locked accept deliveries.
        AdvancedComposterBlockEntity composter = findNearest(
                villager.level(),
                villager.blockPosition(),
                candidate -> !candidate.isFoodPoolLocked()
        );
        if (composter == null) return false;

        if (villager.distanceToSqr(
                composter.getBlockPos().getX() + 0.5D,
                composter.getBlockPos().getY() + 0.5D,
                composter.getBlockPos().getZ() + 0.5D
        ) > USE_DISTANCE_SQR) {
            // Returning true while walking stops the other steps this tick; the delivery is tried
            // again on the next interval once the villager is in range.
            moveToComposter(villager, composter);
            return true;
        }

        if (!offering.craftWheatBread()) {
            // The stack passed here is the one held in the inventory slot.
            return composter.addFoodFromVillager(offering.stack());
        }
        // In the bread case the three wheat are only removed now, at the composter.
        return craftWheatBreadAndCompost(villager.getInventory(), composter);
    }

    private static boolean collectBreedingFood(Villager villager) {
        AdvancedComposterBlockEntity composter = findNearest(
                villager.level(),
                villager.blockPosition(),
                candidate -> candidate.isFoodPoolLocked() && candidate.hasVillagerBreedingFood()
        );
        if (composter == null) return false;

        // This stack is only a preview used to check for room before walking; the food is taken
        // only once the villager is in range.
        ItemStack preview = composter.getVillagerBreedingFood();
        // If the villager's inventory cannot hold the food, the step is skipped and the next steps
        // may run.
        if (preview.isEmpty() || !villager.getInventory().canAddItem(preview)) return false;

        if (villager.distanceToSqr(
                composter.getBlockPos().getX() + 0.5D,
                composter.getBlockPos().getY() + 0.5D,
                composter.getBlockPos().getZ() + 0.5D
        ) > USE_DISTANCE_SQR) {
            moveToComposter(villager, composter);
            return true;
        }

        villager.getInventory().addItem(composter.takeVillagerBreedingFood());
        return true;
    }

    private static boolean clearUnusableLockedComposter(Villager villager) {
        AdvancedComposterBlockEntity composter = findNearest(
                villager.level(),
                villager.blockPosition(),
                candidate -> candidate.isFoodPoolLocked() && !candidate.hasVillagerBreedingFood()
        );
        if (composter == null) return false;

        if (villager.distanceToSqr(
                composter.getBlockPos().getX() + 0.5D,
                composter.getBlockPos().getY() + 0.5D,
                composter.getBlockPos().getZ() + 0.5D
        ) > USE_DISTANCE_SQR) {
            moveToComposter(villager, composter);
            return true;
        }

        // An empty result returns false, so for a farmer deliverHarvest still runs in the same
        // tick.
        ItemStack boneMeal = composter.clearForVillagerBoneMeal();
        if (boneMeal.isEmpty()) return false;

        BlockPos pos = composter.getBlockPos();
        // The bone meal spawns at the block's centre, just above its top face.
        ItemEntity drop = new ItemEntity(
                villager.level(),
                pos.getX() + 0.5D,
                pos.getY() + 1.05D,
                pos.getZ() + 0.5D,
                boneMeal
        );
        // The drop is aimed at a point 0.35 above the villager's feet.
        Vec3 toward = villager.position().add(0.0D, 0.35D, 0.0D).subtract(drop.position());
        // The direction is normalised, scaled to 0.24 blocks per tick and given 0.16 of lift, so
        // the item arcs toward the villager.
        drop.setDeltaMovement(toward.normalize().scale(0.24D).add(0.0D, 0.16D, 0.0D));
        // A zero pickup delay lets the item be collected at once.
        drop.setPickUpDelay(0);
        villager.level().addFreshEntity(drop);
        villager.level().playSound(null, pos, SoundEvents.COMPOSTER_EMPTY, SoundSource.BLOCKS, 1.0F, 1.0F);
        if (villager.level() instanceof ServerLevel serverLevel) {
            serverLevel.levelEvent(1500, pos, 0);
        }
        return true;
    }

    private static AdvancedComposterBlockEntity findNearest(
            Level level,
            BlockPos origin,
            Predicate<AdvancedComposterBlockEntity> filter
    ) {
        // Only a server level is searched; any other level yields null.
        if (level instanceof ServerLevel serverLevel) {
            AdvancedComposterBlockEntity nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            // Subtraction binds tighter than the shift, so this is (x - 16) >> 4; for x = 5 the
            // range is -11 >> 4 = -1 up to 21 >> 4 = 1, giving chunks -1 to 1.
            for (int cx = origin.getX() - SEARCH_RANGE >> 4; cx <= origin.getX() + SEARCH_RANGE >> 4; cx++) {
                for (int cz = origin.getZ() - SEARCH_RANGE >> 4; cz <= origin.getZ() + SEARCH_RANGE >> 4; cz++) {
                    // getChunkNow returns null for chunks that are not loaded, and these are
                    // skipped without being loaded.
                    LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(cx, cz);
                    if (chunk == null) continue;
                    for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                        if (!(blockEntity instanceof AdvancedComposterBlockEntity composter) || composter.isRemoved()) continue;
                        BlockPos pos = composter.getBlockPos();
                        // The chunks cover more than needed, so this keeps a square of 16 blocks
                        // on X and Z and 2 blocks on Y.
                        if (Math.abs(pos.getX() - origin.getX()) > SEARCH_RANGE
                                || Math.abs(pos.getZ() - origin.getZ()) > SEARCH_RANGE
                                || Math.abs(pos.getY() - origin.getY()) > 2) continue;
                        if (!filter.test(composter)) continue;
                        // Nearness is the squared 3D distance between block positions, so a
                        // composter two blocks up counts as farther than one level with it.
                        double distance = origin.distSqr(pos);
                        boolean first = nearest == null;
                        // Equal distances are resolved by y, then x, then z order
                        if (distance < nearestDistance || (distance == nearestDistance && !first && beforeInOriginalScan(pos, nearest.getBlockPos()))) {
                            nearestDistance = distance;
                            nearest = composter;
                        }
                    }
                }
            }
            return nearest;
        }
        return null;
    }

    /**
     * This is true when a sorts before b by Y, then X, then Z, all ascending; for example (0,64,5)
     * comes before (3,64,0) because 0 < 3 on X.
     */
    private static boolean beforeInOriginalScan(BlockPos a, BlockPos b) {
        if (a.getY() != b.getY()) return a.getY() < b.getY();
        if (a.getX() != b.getX()) return a.getX() < b.getX();
        return a.getZ() < b.getZ();
    }

    private static FarmerOffering findFarmerCompostable(SimpleContainer inventory) {
        // Slots are scanned in order, and the first harvest or seed stack is offered whole.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            if (isHarvestOrSeed(stack)) return new FarmerOffering(stack, false);
        }
        // Wheat is never offered itself; with at least three across all slots, a new bread stack
        // stands in for the bread to be made.
        if (inventory.countItem(Items.WHEAT) >= 3) {
            return new FarmerOffering(new ItemStack(Items.BREAD), true);
        }
        return new FarmerOffering(ItemStack.EMPTY, false);
    }

    private static boolean isHarvestOrSeed(ItemStack stack) {
        // Wheat is excluded even if the seed tag matches it, so it is kept for bread.
        if (stack.is(Items.WHEAT)) return false;
        return stack.is(ItemTags.VILLAGER_PLANTABLE_SEEDS)
                || stack.is(Items.CARROT)
                || stack.is(Items.POTATO)
                || stack.is(Items.BEETROOT)
                || stack.is(Soldarel.GINGER.get());
    }

    private static boolean craftWheatBreadAndCompost(SimpleContainer inventory, AdvancedComposterBlockEntity composter) {
        if (inventory.countItem(Items.WHEAT) < 3) return false;
        int remove = 3;
        // Three wheat are taken across slots; for example, slots holding 2 and 5 wheat give 2 and
        // then 1, leaving 4.
        for (int slot = 0; slot < inventory.getContainerSize() && remove > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(Items.WHEAT)) continue;
            int count = Math.min(remove, stack.getCount());
            inventory.removeItem(slot, count);
            remove -= count;
        }
        if (remove != 0) return false;
        if (composter.addFoodFromVillager(new ItemStack(Items.BREAD))) return true;

        // If the composter refuses the bread, three wheat go back to the inventory, possibly into
        // different slots than before.
        inventory.addItem(new ItemStack(Items.WHEAT, 3));
        return false;
    }

    private static void moveToComposter(Villager villager, AdvancedComposterBlockEntity composter) {
        BlockPos pos = composter.getBlockPos();
        // 0.65 is the speed modifier passed to the navigation.
        villager.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, 0.65D);
    }

    /**
     * When craftWheatBread is true, stack is a fresh bread that stands for three wheat not yet
     * removed.
     */
    private record FarmerOffering(ItemStack stack, boolean craftWheatBread) {
    }
}
