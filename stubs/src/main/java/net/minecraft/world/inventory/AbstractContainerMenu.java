// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A menu: slots over containers, the stack the player carries, and synced ints. Clicks move stacks between the
 * carried stack and slots for real; syncing to a client is the game's networking and does nothing here.
 */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        // The game checks the player's block interaction range with four blocks added, rather than
        // a fixed radius of eight blocks from the block centre as this stub does.
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int minSize) {
        if (data.getCount() < minSize) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + minSize);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            addDataSlot(DataSlot.forContainer(data, i));
        }
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        slots.forEach(slot -> items.add(slot.getItem()));
        return items;
    }

    /** No listener is kept: changes are not broadcast here. */
    public void removeSlotListener(ContainerListener listener) {
    }

    /** Sends changed slots and data to the client: nothing to send to here. */
    public void broadcastChanges() {
    }

    public void sendAllDataToRemote() {
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    /** A click on a slot (-999: outside the window): picks up, places, shift-moves, swaps with the hotbar or throws. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId == -999 && clickType == ClickType.PICKUP) {
            if (!carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) {
                    carried = ItemStack.EMPTY;
                }
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        switch (clickType) {
            case PICKUP -> pickup(slot, button, player);
            case QUICK_MOVE -> {
                if (slot.mayPickup(player)) {
                    ItemStack moved = quickMoveStack(player, slotId);
                    while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                        moved = quickMoveStack(player, slotId);
                    }
                }
            }
            case SWAP -> {
                ItemStack hotbar = player.getInventory().getItem(button);
                ItemStack held = slot.getItem();
                if (slot.mayPickup(player) && (hotbar.isEmpty() || slot.mayPlace(hotbar))) {
                    player.getInventory().setItem(button, held);
                    slot.setByPlayer(hotbar);
                    if (!held.isEmpty()) {
                        slot.onTake(player, held);
                    }
                }
            }
            case THROW -> {
                if (carried.isEmpty() && slot.hasItem()) {
                    ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
                    player.drop(thrown, true);
                }
            }
            case PICKUP_ALL -> {
                // The game takes in two passes, part-full stacks before full ones, and asks each
                // slot and the menu whether pick-all may take from it; this stub takes in slot
                // order in one pass.
                for (Slot other : slots) {
                    if (carried.getCount() >= carried.getMaxStackSize()) {
                        break;
                    }
                    if (other.hasItem() && ItemStack.isSameItemSameComponents(other.getItem(), carried) && other.mayPickup(player)) {
                        ItemStack taken = other.safeTake(other.getItem().getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(taken.getCount());
                    }
                }
            }
            // Drags (QUICK_CRAFT) and CLONE do nothing in this stub; the game spreads a dragged
            // stack over slots and lets creative players copy a slot's stack.
            default -> {
            }
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack held = slot.getItem();
        if (held.isEmpty()) {
            if (!carried.isEmpty()) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                carried = slot.safeTake(button == 0 ? held.getCount() : (held.getCount() + 1) / 2, Integer.MAX_VALUE, player);
            } else if (ItemStack.isSameItemSameComponents(held, carried)) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack previous = held;
                slot.setByPlayer(carried);
                slot.onTake(player, previous);
                carried = previous;
            }
        }
        slot.setChanged();
    }

    public void removed(Player player) {
        // The game returns the carried stack only for a server player, dropping it when that
        // player is dead or disconnected; this stub does so for any player it is given.
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) {
                player.drop(carried, false);
            }
            carried = ItemStack.EMPTY;
        }
    }

    /** Gives back what is in the container's slots to the player (or drops it). */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public abstract boolean stillValid(Player player);

    /** Moves the stack into the slots from start to end (end excluded): first onto equal stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverseDirection ? endIndex - 1 : startIndex; !stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex);
                    i += reverseDirection ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack held = slot.getItem();
                if (!held.isEmpty() && ItemStack.isSameItemSameComponents(stack, held)) {
                    int max = slot.getMaxStackSize(held);
                    int amount = Math.min(stack.getCount(), max - held.getCount());
                    if (amount > 0) {
                        held.grow(amount);
                        stack.shrink(amount);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverseDirection ? endIndex - 1 : startIndex; !stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex);
                i += reverseDirection ? -1 : 1) {
            Slot slot = slots.get(i);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public static int getRedstoneSignalFromBlockEntity(@Nullable BlockEntity blockEntity) {
        return blockEntity instanceof Container container ? getRedstoneSignalFromContainer(container) : 0;
    }

    /** 0 for an empty container, else 1 to 15 by how full its slots are. */
    public static int getRedstoneSignalFromContainer(@Nullable Container container) {
        if (container == null) {
            return 0;
        }
        float fullness = 0.0F;
        int filled = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                fullness += (float) stack.getCount() / container.getMaxStackSize(stack);
                filled++;
            }
        }
        fullness /= container.getContainerSize();
        return filled == 0 ? 0 : (int) Math.floor(1 + fullness * 14.0F);
    }

    /** Stand-in helper for the vanilla menus: the player's 27 inventory slots from (x, y), then the hotbar 58 below. */
    void addPlayerSlots(Inventory inventory, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, x + column * 18, y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, x + column * 18, y + 58));
        }
    }

    /**
     * Stand-in helper for the vanilla menus' shift-click: moves the slot's stack into the slots from start to end
     * (backwards when they come after it); an output slot also counts as crafted.
     */
    ItemStack moveSlotTo(Player player, int index, int start, int end, boolean output) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (!moveItemStackTo(stack, start, end, start > index)) {
            return ItemStack.EMPTY;
        }
        if (output) {
            slot.onQuickCraft(stack, before);
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return before;
    }
}
