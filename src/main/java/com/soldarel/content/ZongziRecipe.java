/*
 * Defines a shapeless crafting recipe checked in code rather than by a pattern: exactly three
 * filled slots holding one rice item (glutinous rice or a rice bowl), kelp, and either sugar or a
 * meat-tagged item. matches finds each ingredient with first-match slot scans that return -1 when
 * nothing fits. assemble gives the sweet result whenever sugar is present and otherwise builds the
 * savoury result with food stats derived from the meat. getRemainingItems hands back an empty bowl
 * when a rice bowl was used.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public class ZongziRecipe extends CustomRecipe {
    public ZongziRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The exact count of three stops extra items riding along; for example rice, kelp, sugar
        // and a second kelp makes four filled slots, so nothing matches.
        return findRiceSlot(input) >= 0
                && findKelpSlot(input) >= 0
                && (findSugarSlot(input) >= 0 || findMeatSlot(input) >= 0)
                && countNonEmptySlots(input) == 3;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        // Sugar is checked before meat, so a sugar grid never reaches the meat branch.
        if (findSugarSlot(input) >= 0) {
            return new ItemStack(Soldarel.SWEET_ZONGZI.get());
        }
        int meat = findMeatSlot(input);
        // Only reached if assemble is called on a grid that matches would reject.
        if (meat < 0) {
            return ItemStack.EMPTY;
        }
        ItemStack result = new ItemStack(Soldarel.SAVORY_ZONGZI.get());
        FoodProperties meatFood = input.getItem(meat).get(DataComponents.FOOD);
        // A meat with no food component counts as 2, so the result has nutrition 4; a meat with
        // nutrition 6 gives 8.
        int meatNutrition = meatFood == null ? 2 : meatFood.nutrition();
        result.set(DataComponents.FOOD, new FoodProperties.Builder()
                .nutrition(2 + meatNutrition)
                .saturationModifier(0.55F)
                .build());
        return result;
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        int rice = findRiceSlot(input);
        // Glutinous rice is simply used up, while a rice bowl leaves an empty bowl in the same
        // slot.
        if (rice >= 0 && input.getItem(rice).is(Soldarel.RICE_BOWL.get())) {
            remaining.set(rice, new ItemStack(Items.BOWL));
        }
        return remaining;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid with at least three slots qualifies, so the 2x2 inventory grid (4 slots) can
        // craft this too.
        return width * height >= 3;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return Soldarel.ZONGZI_RECIPE.get();
    }

    /**
     * Returns the first slot holding either rice item, or -1; the three-slot rule allows only one
     * rice item in a valid grid.
     */
    private static int findRiceSlot(CraftingInput input) {
        for (int slot = 0; slot < input.size(); slot++) {
            ItemStack stack = input.getItem(slot);
            if (stack.is(Soldarel.GLUTINOUS_RICE.get()) || stack.is(Soldarel.RICE_BOWL.get())) {
                return slot;
            }
        }
        return -1;
    }

    private static int findKelpSlot(CraftingInput input) {
        return findItem(input, Items.KELP);
    }

    private static int findSugarSlot(CraftingInput input) {
        return findItem(input, Items.SUGAR);
    }

    private static int findMeatSlot(CraftingInput input) {
        return findTag(input, Soldarel.MEATS);
    }

    private static int findItem(CraftingInput input, Item item) {
        for (int slot = 0; slot < input.size(); slot++) {
            if (input.getItem(slot).is(item)) {
                return slot;
            }
        }
        return -1;
    }

    private static int findTag(CraftingInput input, TagKey<Item> tag) {
        for (int slot = 0; slot < input.size(); slot++) {
            if (input.getItem(slot).is(tag)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Counts every filled slot, including items that are not ingredients, so a stray item makes
     * matches fail.
     */
    private static int countNonEmptySlots(CraftingInput input) {
        int count = 0;
        for (int slot = 0; slot < input.size(); slot++) {
            if (!input.getItem(slot).isEmpty()) {
                count++;
            }
        }
        return count;
    }
}
