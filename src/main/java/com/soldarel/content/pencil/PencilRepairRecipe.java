/*
 * Defines a two-ingredient crafting recipe that repairs a pencil by combining it with flint or
 * redstone. The shared repaired method finds the pencil and the refill, and both matches and
 * assemble call it. matches succeeds exactly when that result is non-empty, and
 * RocketPencil.repair builds the output.
 */
package com.soldarel.content.pencil;

import com.soldarel.Soldarel;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class PencilRepairRecipe extends CustomRecipe {
    static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<PencilRepairRecipe>> SERIALIZER =
            Soldarel.RECIPE_SERIALIZERS.register(
                    "pencil_repair", () -> new SimpleCraftingRecipeSerializer<>(PencilRepairRecipe::new));

    public PencilRepairRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return !repaired(input).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider lookup) {
        return repaired(input);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid with at least two slots can hold the two ingredients.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER.get();
    }

    /**
     * Returns EMPTY unless the grid holds exactly two non-empty stacks, one pencil-like and one
     * refill.
     */
    private static ItemStack repaired(CraftingInput input) {
        if (input.ingredientCount() != 2) return ItemStack.EMPTY;
        ItemStack pencil = ItemStack.EMPTY;
        ItemStack refill = ItemStack.EMPTY;
        for (ItemStack stack : input.items()) {
            // A stack counts as a pencil if isPencil accepts it or colorOf is non-negative; with
            // two matching stacks the later one wins, but then no refill is left and the result is
            // EMPTY.
            if (RocketPencil.isPencil(stack) || RocketPencil.colorOf(stack) >= 0) pencil = stack;
            if (stack.is(Items.FLINT)
                    || stack.is(Items.REDSTONE)) refill = stack;
        }
        // The boolean tells repair whether the refill was redstone rather than flint.
        return pencil.isEmpty() || refill.isEmpty()
                ? ItemStack.EMPTY
                : RocketPencil.repair(pencil, refill.is(Items.REDSTONE));
    }
}
