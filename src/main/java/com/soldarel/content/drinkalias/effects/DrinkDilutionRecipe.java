/*
 * Defines a custom crafting recipe that accepts exactly one water bottle and one half-portion
 * drink in any slots and nothing else. The first dilution returns a single full copy of the drink
 * marked as diluted once; a drink already diluted comes out as plain water. Matching, assembly and
 * remainders each recompute the slot pair from the input.
 */
package com.soldarel.content.drinkalias.effects;

import com.soldarel.content.drinkalias.DrinkEndorsementContent;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Mixing a half drink with a water bottle makes it full again once; a drink that was
 * already diluted turns into plain water instead.
 */
public final class DrinkDilutionRecipe extends CustomRecipe {

    public DrinkDilutionRecipe(CraftingBookCategory category) {
        super(category);
    }

    private static boolean water(ItemStack stack) {
        // Only a regular potion item with water contents counts; splash and lingering bottles do
        // not.
        return stack.is(Items.POTION)
                && stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)
                        .is(Potions.WATER);
    }

    /** {drink slot, water slot}, or null for any input that is not this one combination. */
    private static int[] slots(CraftingInput input) {
        // Both stay -1 until filled; any stack that fits neither open role, such as a third item,
        // makes the whole grid invalid.
        int drink = -1;
        int water = -1;

        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }

            // Testing for water first means a water bottle always takes the water role; a second
            // one falls through to the drink test.
            if (water(stack) && water < 0) {
                water = i;
            } else if (DrinkEligibility.isDrink(stack) && DrinkPortions.half(stack) && drink < 0) {
                drink = i;
            } else {
                return null;
            }
        }
        return drink >= 0 && water >= 0 ? new int[] { drink, water } : null;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return slots(input) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        int[] slots = slots(input);
        if (slots == null) {
            return ItemStack.EMPTY;
        }

        ItemStack drink = input.getItem(slots[0]);
        // A drink with one or more recorded dilutions yields water: a drink diluted once and later
        // halved again cannot be restored a second time.
        if (DrinkPortions.dilutions(drink) >= 1) {
            return PotionContents.createItemStack(Items.POTION, Potions.WATER);
        }

        // The copy keeps the drink's components with the count forced to 1; it is then marked full
        // with one dilution recorded.
        ItemStack result = drink.copyWithCount(1);
        DrinkPortions.setHalf(result, false);
        DrinkPortions.setDilutions(result, 1);
        return result;
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        // Every slot leaves nothing except the water slot, which returns an empty glass bottle;
        // the drink is consumed.
        NonNullList<ItemStack> result = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        int[] slots = slots(input);
        if (slots != null) {
            result.set(slots[1], new ItemStack(Items.GLASS_BOTTLE));
        }
        return result;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid with at least two slots fits, including the 2x2 inventory grid.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return DrinkEndorsementContent.DILUTION.get();
    }
}
