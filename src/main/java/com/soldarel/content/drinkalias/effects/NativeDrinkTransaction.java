/*
 * Checks that finishing a drink took exactly one item and produced at most its expected container,
 * then undoes the drink by handing the item back and taking the container away. The constructor
 * snapshots copies of a player's inventory. dropped records up to 16 item entities spawned during
 * the drink. restore compares the live inventory, the result stack and those drops against the
 * snapshot, runs all its checks before changing anything, and returns false when any fails. give
 * is a helper that puts an item in a player's inventory and drops what does not fit.
 */
package com.soldarel.content.drinkalias.effects;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.HoneyBottleItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MilkBucketItem;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * The constructor's snapshot is the baseline for every later count, so the object has to exist
 * before the drink finishes.
 */
final class NativeDrinkTransaction {
    private final List<ItemStack> inventory = new ArrayList<>();
    /**
     * Weak references let drops that are gone read as null and be skipped.
     */
    private final List<WeakReference<ItemEntity>> drops = new ArrayList<>();
    private boolean overflow;

    NativeDrinkTransaction(LivingEntity entity) {
        // Non-players get an empty snapshot, so for them only the result and the drops are
        // checked.
        if (entity instanceof Player player) for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            inventory.add(player.getInventory().getItem(i).copy());
    }

    void dropped(ItemEntity drop) {
        // Past 16 drops the outcome counts as unknown, and restore refuses.
        if (drops.size() < 16) drops.add(new WeakReference<>(drop)); else overflow = true;
    }

    /* Gives the drunk item back. Returns false and changes nothing when the outcome of the drink cannot be fully
       accounted for. */
    boolean restore(LivingEntityUseItemEvent.Finish event, boolean half) {
        LivingEntity entity = event.getEntity();
        ItemStack before = event.getItem();
        ItemStack after = event.getResultStack();
        // Players with infinite materials never lose the item, so there is nothing to restore.
        if (overflow || entity instanceof Player player && player.hasInfiniteMaterials()) return false;

        boolean same = !after.isEmpty() && after.is(before.getItem());
        // stackDebit means a stack of several lost exactly one and is otherwise identical, such as
        // 3 drinks leaving 2; oneDebit means a single drink became nothing or one different stack,
        // such as 1 drink leaving 1 bottle.
        boolean stackDebit = same && before.getCount() > 1 && after.getCount() == before.getCount() - 1
                && ItemStack.isSameItemSameComponents(before, after);
        boolean oneDebit = before.getCount() == 1 && (after.isEmpty() || after.getCount() == 1)
                && (!same || !ItemStack.isSameItemSameComponents(before, after));
        if (!stackDebit && !oneDebit) return false;

        if (entity instanceof Player player) {
            int oldCount = 0;
            // Counts by item type only, ignoring components, in the snapshot taken before the
            // drink.
            for (ItemStack stack : inventory) if (stack.is(before.getItem())) oldCount += stack.getCount();
            int newCount = 0;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.is(before.getItem())) newCount += stack.getCount();
            }
            // The hand's live count is replaced by the result's count. Example: 3 in hand and 2
            // elsewhere gives oldCount 5; after a stack debit, the other 2 plus the result's 2
            // makes 4, which equals 5 - 1.
            ItemStack hand = player.getItemInHand(player.getUsedItemHand());
            if (hand.is(before.getItem())) newCount -= hand.getCount();
            if (same) newCount += after.getCount();
            // One fewer is expected, unless the result is the same item with only its components
            // changed, which keeps the count.
            if (newCount != oldCount - (stackDebit || !same ? 1 : 0)) return false;
        }

        ItemStack container = container(before);
        // With no known container, a different result that is not a drink is taken as the
        // container.
        if (container.isEmpty() && !after.isEmpty() && !same && !DrinkEligibility.isDrink(after))
            container = after.copyWithCount(1);
        if (!outputsUnderstood(entity, before, container, after)) return false;

        ItemStack restored = before.copyWithCount(1);
        if (half) DrinkPortions.setHalf(restored, true);
        /* Mutate only after every check has passed. */
        if (stackDebit && half) { if (!give(entity, restored)) return false; }
        else if (stackDebit) event.setResultStack(after.copyWithCount(after.getCount() + 1));
        else event.setResultStack(restored);
        // Takes back one container from wherever it landed.
        reclaim(entity, container);
        return true;
    }

    private static ItemStack container(ItemStack drink) {
        FoodProperties food = drink.get(DataComponents.FOOD);
        if (food != null && food.usingConvertsTo().isPresent()) return food.usingConvertsTo().get().copyWithCount(1);
        if (drink.getItem() instanceof HoneyBottleItem) return new ItemStack(Items.GLASS_BOTTLE);
        if (drink.getItem() instanceof MilkBucketItem) return new ItemStack(Items.BUCKET);
        return drink.getCraftingRemainingItem();
    }

    private boolean outputsUnderstood(LivingEntity entity, ItemStack drink, ItemStack container, ItemStack result) {
        // containers totals every copy of the container that appeared: in the result, as an
        // increase over the snapshot, and in live drops.
        int containers = matches(result, container) ? result.getCount() : 0;
        if (entity instanceof Player player) {
            containers += Math.max(0, count(player, container) - count(inventory, container));
            Inventory live = player.getInventory();
            for (int i = 0; i < live.getContainerSize(); i++) {
                ItemStack item = live.getItem(i);
                // Any other item whose count rose means the drink produced something not accounted
                // for.
                if (!item.isEmpty() && !item.is(drink.getItem()) && !matches(item, container)
                        && count(player, item) > count(inventory, item)) return false;
            }
        }
        /* Any live drop other than the container makes the outcome unknown. */
        for (WeakReference<ItemEntity> reference : drops) {
            ItemEntity drop = reference.get();
            if (drop != null && !drop.isRemoved() && !drop.getItem().isEmpty() && !matches(drop.getItem(), container))
                return false;
            if (drop != null && !drop.isRemoved() && matches(drop.getItem(), container))
                containers += drop.getItem().getCount();
        }
        /* At most one container may have come out of the drink. */
        return containers <= 1;
    }

    private void reclaim(LivingEntity entity, ItemStack container) {
        if (container.isEmpty()) return;
        // Takes from the inventory only when it holds more containers than before; otherwise the
        // container is looked for among the drops.
        if (entity instanceof Player player && count(player, container) > count(inventory, container)) {
            Inventory live = player.getInventory();
            for (int i = 0; i < live.getContainerSize(); i++) if (matches(live.getItem(i), container)) {
                live.getItem(i).shrink(1);
                live.setChanged();
                return;
            }
        }
        for (WeakReference<ItemEntity> reference : drops) {
            ItemEntity drop = reference.get();
            if (drop == null || drop.isRemoved() || !matches(drop.getItem(), container)) continue;
            ItemStack remaining = drop.getItem().copy();
            remaining.shrink(1);
            // Takes one container from the first matching live drop and discards the drop if that
            // was its last.
            if (remaining.isEmpty()) drop.discard(); else drop.setItem(remaining);
            return;
        }
    }

    private static boolean matches(ItemStack a, ItemStack b) {
        // Empty stacks never match, so an empty container matches nothing.
        return !a.isEmpty() && !b.isEmpty() && ItemStack.isSameItemSameComponents(a, b);
    }

    private static int count(List<ItemStack> stacks, ItemStack item) {
        int count = 0;
        for (ItemStack stack : stacks) if (matches(stack, item)) count += stack.getCount();
        return count;
    }

    private static int count(Player player, ItemStack item) {
        int count = 0;
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) if (matches(inventory.getItem(i), item))
            count += inventory.getItem(i).getCount();
        return count;
    }

    /**
     * Inventory.add shrinks the item as it inserts, so an empty item afterwards means all of it
     * fit. The rest drops just below eye level with the default pickup delay, and the result is
     * whether the world accepted that drop.
     */
    static boolean give(LivingEntity entity, ItemStack item) {
        if (item.isEmpty()) return true;
        if (entity instanceof Player player) {
            player.getInventory().add(item);
            if (item.isEmpty()) return true;
        }
        ItemEntity drop = new ItemEntity(entity.level(), entity.getX(), entity.getEyeY() - .3, entity.getZ(), item);
        drop.setDefaultPickUpDelay();
        drop.setThrower(entity);
        return entity.level().addFreshEntity(drop);
    }
}
