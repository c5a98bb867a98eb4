/*
 * A smithing recipe with no stored fields, whose serializer builds a fresh instance from both JSON
 * and network data without reading or writing anything. When matches accepts the input, assemble
 * passes the base slot as the tool and the addition slot as the foot to JadeFootBinding.attach,
 * which returns a single bound copy or an empty stack.
 */
package com.soldarel.content.jaderabbit;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.Level;

/** Special smithing recipe that binds a jade foot to a tool; it currently matches nothing. */
public final class JadeFootSmithingRecipe implements SmithingRecipe {
    @Override public boolean isTemplateIngredient(ItemStack s) { return false; }
    @Override public boolean isBaseIngredient(ItemStack s) { return false; }
    @Override public boolean isAdditionIngredient(ItemStack s) { return false; }
    @Override public boolean matches(SmithingRecipeInput input, Level level) { return false; }
    /**
     * The level argument is null here, so matches must keep working without a level.
     */
    @Override public ItemStack assemble(SmithingRecipeInput input, HolderLookup.Provider lookups) {
        return matches(input, null) ? JadeFootBinding.attach(input.base(), input.addition()) : ItemStack.EMPTY;
    }
    @Override public ItemStack getResultItem(HolderLookup.Provider lookups) { return ItemStack.EMPTY; }
    @Override public RecipeSerializer<?> getSerializer() { return JadeRelics.SMITHING.get(); }
    /**
     * Special recipes are kept out of the recipe book, which suits a recipe whose result depends
     * on its inputs rather than a fixed item.
     */
    @Override public boolean isSpecial() { return true; }

    public static final class Serializer implements RecipeSerializer<JadeFootSmithingRecipe> {
        /**
         * MapCodec.unit ignores the input, so any recipe JSON of this type decodes to a new
         * instance whatever other keys it holds.
         */
        @Override public MapCodec<JadeFootSmithingRecipe> codec() { return MapCodec.unit(JadeFootSmithingRecipe::new); }
        @Override public StreamCodec<RegistryFriendlyByteBuf, JadeFootSmithingRecipe> streamCodec() {
            return new StreamCodec<>() {
                public JadeFootSmithingRecipe decode(RegistryFriendlyByteBuf buffer) { return new JadeFootSmithingRecipe(); }
                // Encode writes nothing and decode reads nothing; if fields are ever added, both
                // sides must change together.
                public void encode(RegistryFriendlyByteBuf buffer, JadeFootSmithingRecipe recipe) { }
            };
        }
    }
}
