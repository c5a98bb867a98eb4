/*
 * Defines a shaped crafting recipe that adds an extra check: the grid must be exactly 3×3 with
 * beetroot in the centre. Each of the eight surrounding cells must hold granite, diorite or
 * andesite, and all three kinds must appear. The serializer reuses the shaped recipe codecs and
 * wraps each decoded base recipe in this subclass, so data files and network sync use the shaped
 * format unchanged.
 */
package com.soldarel.content.meaningfurnace;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/** Granite, diorite and andesite (all three kinds) around beetroot. */
public final class MeaningFurnaceRecipe extends ShapedRecipe {
    public MeaningFurnaceRecipe(ShapedRecipe base) {
        super(base.getGroup(), base.category(), base.pattern, base.getResultItem(null),
                base.showNotification());
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The base shaped match runs first, so the pattern in the data file still has to match.
        if (!super.matches(input, level) || input.width() != 3 || input.height() != 3
                || !input.getItem(4).is(Items.BEETROOT)) return false;
        // Bit flags: 1 marks granite, 2 diorite and 4 andesite. For example, seven granite and one
        // diorite give 3, which fails.
        int kinds = 0;
        for (int i = 0; i < 9; i++) {
            if (i == 4) continue;
            ItemStack stack = input.getItem(i);
            if (stack.is(Items.GRANITE)) kinds |= 1;
            else if (stack.is(Items.DIORITE)) kinds |= 2;
            else if (stack.is(Items.ANDESITE)) kinds |= 4;
            else return false;
        }
        return kinds == 7;
    }

    @Override
    public RecipeSerializer<?> getSerializer() { return MeaningFurnaceContent.RECIPE.get(); }

    /** Reuses the shaped recipe codecs and wraps the decoded recipe. */
    public static final class Serializer implements RecipeSerializer<MeaningFurnaceRecipe> {
        @Override
        public MapCodec<MeaningFurnaceRecipe> codec() {
            // Encoding needs no conversion because this recipe is a ShapedRecipe.
            return ShapedRecipe.Serializer.CODEC.xmap(MeaningFurnaceRecipe::new, recipe -> recipe);
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, MeaningFurnaceRecipe> streamCodec() {
            return ShapedRecipe.Serializer.STREAM_CODEC.map(MeaningFurnaceRecipe::new, recipe -> recipe);
        }
    }
}
