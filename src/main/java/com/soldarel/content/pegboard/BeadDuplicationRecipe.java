/*
 * A shapeless crafting rule that takes exactly one coloured, non-empty bead bag plus one mystery
 * bag and yields two copies of that bag. The mystery bag goes back into its slot with one more
 * point of damage, until it wears out. The slot searches each return the first matching slot, or
 * -1.
 */
package com.soldarel.content.pegboard;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/** A coloured bead bag and a mystery bead bag make two bags of that colour; the mystery bag loses one use. */
public class BeadDuplicationRecipe extends CustomRecipe {
    public BeadDuplicationRecipe(final CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(final CraftingInput input, final Level level) {
        // All three checks must pass: a usable bag, a mystery bag and no third stack, so extra
        // items or a second coloured bag fail.
        return bagSlot(input) >= 0 && mysterySlot(input) >= 0 && countNonEmpty(input) == 2;
    }

    @Override
    public ItemStack assemble(final CraftingInput input, final HolderLookup.Provider registries) {
        final int bag = bagSlot(input);
        // The copy keeps the bag's components, so both bags carry its colour and bead count.
        return bag < 0 || mysterySlot(input) < 0 ? ItemStack.EMPTY : input.getItem(bag).copyWithCount(2);
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(final CraftingInput input) {
        final NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        final int mystery = mysterySlot(input);
        if (mystery >= 0) {
            final ItemStack used = input.getItem(mystery).copyWithCount(1);
            // For example, a mystery bag at damage 2 with max damage 3 comes back at 3. That is
            // not below the max, so its slot is left empty and the bag is used up.
            used.setDamageValue(used.getDamageValue() + 1);
            if (used.getDamageValue() < used.getMaxDamage()) remaining.set(mystery, used);
        }
        return remaining;
    }

    @Override
    public boolean canCraftInDimensions(final int width, final int height) {
        // Any grid of two or more slots works, the 2x2 inventory grid included.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return PegboardContent.DUPLICATION.get();
    }

    private static int bagSlot(final CraftingInput input) {
        for (int slot = 0; slot < input.size(); slot++) {
            final ItemStack stack = input.getItem(slot);
            // A bag counts only with a known colour and at least one bead; an uncoloured or empty
            // bag is passed over.
            if (stack.is(PegboardContent.BAG.get()) && PegboardItem.color(stack) >= 0 && PegboardItem.beadCount(stack) > 0) return slot;
        }
        return -1;
    }

    private static int mysterySlot(final CraftingInput input) {
        for (int slot = 0; slot < input.size(); slot++) {
            if (input.getItem(slot).is(PegboardContent.MYSTERY_BAG.get())) return slot;
        }
        return -1;
    }

    private static int countNonEmpty(final CraftingInput input) {
        int count = 0;
        for (int slot = 0; slot < input.size(); slot++) {
            if (!input.getItem(slot).isEmpty()) count++;
        }
        return count;
    }
}
