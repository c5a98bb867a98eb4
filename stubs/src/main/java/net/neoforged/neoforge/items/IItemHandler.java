// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of items that others may look at and take from. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Takes up to amount from the slot; when simulate, only tells what would be taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
