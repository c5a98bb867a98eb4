/*
 * Crafting recipe that refills a water gun from exactly one gun and one valid liquid placed
 * anywhere in the grid, builds the result with WaterGunItem.refill and gives back the empty
 * container. matches, assemble and getRemainingItems each rescan the grid through slots, so all
 * three work on the same pair of slots.
 */
package com.soldarel.content.watergun;

import com.soldarel.ItemAvailability;
import com.soldarel.content.energy.EnergyContent;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class WaterGunRefillRecipe extends CustomRecipe {
    public WaterGunRefillRecipe(CraftingBookCategory category) {
        super(category);
    }

    // {gun, liquid} slots, or null when the grid is not exactly one refillable combination.
    private int[] slots(CraftingInput input) {
        // The first gun and first valid liquid are taken; any other non-empty stack, including a
        // second gun or a second liquid, rejects the grid. The pair must also fit within capacity,
        // and the gun must be obtainable.
        int gun = -1;
        int liquid = -1;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            if (stack.is(EnergyContent.WATER_GUN.get()) && gun < 0) {
                gun = i;
            } else if (WaterGunItem.validLiquid(stack) && liquid < 0) {
                liquid = i;
            } else {
                return null;
            }
        }
        return gun >= 0 && liquid >= 0 && WaterGunItem.canRefill(input.getItem(gun), input.getItem(liquid))
                && ItemAvailability.canObtain(EnergyContent.WATER_GUN.get()) ? new int[]{gun, liquid} : null;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return slots(input) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        int[] slots = slots(input);
        return slots == null ? ItemStack.EMPTY : WaterGunItem.refill(input.getItem(slots[0]), input.getItem(slots[1]));
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        int[] slots = slots(input);
        if (slots != null) {
            // Energy drinks leave an empty can, potions a glass bottle.
            Item returned = input.getItem(slots[1]).is(EnergyContent.DRINK.get())
                    ? EnergyContent.EMPTY_CAN.get()
                    : Items.GLASS_BOTTLE;
            // The container is returned only when obtainable; the gun slot is left empty because
            // the gun moves into the result.
            if (ItemAvailability.canObtain(returned)) {
                remaining.set(slots[1], new ItemStack(returned));
            }
        }
        return remaining;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid with at least two slots can hold the pair.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return EnergyContent.REFILL.get();
    }
}
