/*
 * Defines a shaped crafting recipe that adds one condition to the normal pattern match: every bead
 * box placed in the grid must have no positive count in its "Beads" int array. The serializer
 * reuses the shaped recipe codecs for both data files and the network, wrapping each decoded
 * ShapedRecipe in this class.
 */
package com.soldarel.content.pegboard;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/** Shaped recipe that only matches while every bead box in the grid holds no beads. */
public final class BeadBoxPlusRecipe extends ShapedRecipe {
    /**
     * Copies group, category, pattern, result and notification flag from an already decoded shaped
     * recipe.
     */
    public BeadBoxPlusRecipe(ShapedRecipe recipe) {
        super(recipe.getGroup(), recipe.category(), recipe.pattern, recipe.getResultItem(null), recipe.showNotification());
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (!super.matches(input, level)) return false;
        for (ItemStack stack : input.items()) {
            if (!stack.is(PegboardContent.BOX.get())) continue;
            // A single positive count, such as the 3 in [0, 3, 0], rejects the whole grid.
            for (int count : PegboardItem.data(stack).getIntArray("Beads")) {
                if (count > 0) return false;
            }
        }
        return true;
    }

    @Override public RecipeSerializer<?> getSerializer() { return PegboardContent.BOX_PLUS_RECIPE.get(); }

    public static final class Serializer implements RecipeSerializer<BeadBoxPlusRecipe> {
        /**
         * Encoding hands the recipe back as a plain ShapedRecipe, so the stored form is the same
         * as an ordinary shaped recipe's.
         */
        private static final MapCodec<BeadBoxPlusRecipe> CODEC = ShapedRecipe.Serializer.CODEC.xmap(BeadBoxPlusRecipe::new, recipe -> recipe);
        private static final StreamCodec<RegistryFriendlyByteBuf, BeadBoxPlusRecipe> STREAM = ShapedRecipe.Serializer.STREAM_CODEC.map(BeadBoxPlusRecipe::new, recipe -> recipe);
        @Override public MapCodec<BeadBoxPlusRecipe> codec() { return CODEC; }
        @Override public StreamCodec<RegistryFriendlyByteBuf, BeadBoxPlusRecipe> streamCodec() { return STREAM; }
    }
}
