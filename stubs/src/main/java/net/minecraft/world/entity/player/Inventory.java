// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's inventory: 36 main slots (0-8 the hotbar), 4 armor slots and the offhand. */
public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    /** Once a tick, each carried stack's item is told it is carried (and whether it is the selected one). */
    public void tick() {
        for (NonNullList<ItemStack> compartment : List.of(items, armor, offhand)) {
            for (int i = 0; i < compartment.size(); i++) {
                if (!compartment.get(i).isEmpty()) {
                    compartment.get(i).inventoryTick(player.level(), player, i, selected == i);
                }
            }
        }
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    private int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpace(getSelected(), stack)) {
            return selected;
        }
        if (hasRemainingSpace(offhand.get(0), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < items.size(); i++) {
            if (hasRemainingSpace(items.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasRemainingSpace(ItemStack into, ItemStack stack) {
        return !into.isEmpty() && ItemStack.isSameItemSameComponents(into, stack) && into.isStackable()
                && into.getCount() < getMaxStackSize(into);
    }

    /** Merges the stack into matching stacks, then empty slots; what fits is taken from the stack. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (slot == -1) {
            while (!stack.isEmpty()) {
                int target = getSlotWithRemainingSpace(stack);
                if (target == -1) {
                    target = getFreeSlot();
                }
                if (target == -1) {
                    // When the inventory is full, this returns false even if part was merged and
                    // leaves the rest in the stack, unlike Minecraft, which returns true if any
                    // was added and clears the rest for a player with infinite materials.
                    return player.hasInfiniteMaterials() && stack.isEmpty();
                }
                ItemStack into = getItem(target);
                if (into.isEmpty()) {
                    setItem(target, stack.split(Math.min(stack.getCount(), getMaxStackSize(stack))));
                } else {
                    into.grow(stack.split(Math.min(stack.getCount(), getMaxStackSize(into) - into.getCount())).getCount());
                }
            }
            return true;
        }
        // A given slot takes the stack only when it is empty in this stub, unlike Minecraft, which
        // also merges into a matching stack there.
        if (getItem(slot).isEmpty()) {
            setItem(slot, stack.copyAndClear());
            return true;
        }
        return false;
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack each : list) {
                if (!each.isEmpty() && ItemStack.isSameItemSameComponents(each, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack each : items) {
            if (each.isEmpty() || hasRemainingSpace(each, stack)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the stack, dropping at the player what does not fit. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    public void removeAllItems() {
        compartments.forEach(list -> list.replaceAll(stack -> ItemStack.EMPTY));
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        return compartments.stream().allMatch(list -> list.stream().allMatch(ItemStack::isEmpty));
    }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return list.get(slot);
            }
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() || amount <= 0 ? ItemStack.EMPTY : stack.split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    /**
     * Counts nothing in this stub, unlike Minecraft, which increments the inventory's change
     * counter.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        // Ignores the given player and checks only that the owner is alive, unlike Minecraft,
        // which returns false once the owner is removed or the given player is more than 8 blocks
        // away.
        return this.player.isAlive();
    }

    @Override
    public void clearContent() {
        removeAllItems();
    }
}
