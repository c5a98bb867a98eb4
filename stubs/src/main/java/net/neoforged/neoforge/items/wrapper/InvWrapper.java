// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** A vanilla container seen as an item handler. */
public class InvWrapper implements IItemHandler {
    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    @Override
    public int getSlots() {
        return inv.getContainerSize();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inv.getItem(slot);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack stack = inv.getItem(slot);
        if (amount <= 0 || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (simulate) {
            return stack.copyWithCount(Math.min(amount, stack.getCount()));
        }
        ItemStack taken = inv.removeItem(slot, Math.min(amount, stack.getCount()));
        inv.setChanged();
        return taken;
    }
}
