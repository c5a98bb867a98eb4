/*
 * Special smithing recipe with three modes, tested in the same order in matches and assemble. A
 * decorated base on its own comes back as a one-count copy, and shears on a decorated base detach
 * the decoration. A chain, lead or string template attaches an artwork to a decorated or equipment
 * base. Attaching keeps an already decorated base's pose and otherwise uses the base's defaults.
 * The serializer carries no data, so every instance behaves the same.
 */
package com.soldarel.content.pegboard;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.Level;

public final class BeadSmithingRecipe implements SmithingRecipe {
    public static boolean connector(ItemStack stack) { return stack.is(Items.CHAIN) || stack.is(Items.LEAD) || stack.is(Items.STRING); }
    @Override public boolean isTemplateIngredient(ItemStack stack) { return connector(stack) || stack.is(Items.SHEARS); }
    @Override public boolean isBaseIngredient(ItemStack stack) { return BeadDecoration.has(stack) || BeadDecoration.equipment(stack); }
    @Override public boolean isAdditionIngredient(ItemStack stack) { return stack.is(PegboardContent.ARTWORK.get()); }
    // Decorated base alone: re-pose the existing decoration.
    public static boolean adjusting(SmithingRecipeInput input) { return BeadDecoration.has(input.base()) && input.template().isEmpty() && input.addition().isEmpty(); }
    // Decorated base with shears: remove the decoration.
    public static boolean cutting(SmithingRecipeInput input) { return BeadDecoration.has(input.base()) && input.template().is(Items.SHEARS) && input.addition().isEmpty(); }
    @Override
    public boolean matches(SmithingRecipeInput input, Level level) {
        // && binds tighter than ||, so the connector, base, addition and artwork-value checks
        // apply only to the attach mode; an artwork worth 0 never matches.
        return adjusting(input) || cutting(input) || connector(input.template()) && isBaseIngredient(input.base()) && isAdditionIngredient(input.addition()) && PegboardVillagers.artworkValue(input.addition()) > 0;
    }
    @Override
    public ItemStack assemble(SmithingRecipeInput input, HolderLookup.Provider registries) {
        if (adjusting(input)) return input.base().copyWithCount(1);
        // Cutting matches even when the stored decoration yields no artwork, and in that case the
        // result is empty.
        if (cutting(input)) return BeadDecoration.artwork(input.base(), registries).isEmpty() ? ItemStack.EMPTY : BeadDecoration.detach(input.base());
        return BeadDecoration.attach(input.base(), input.addition(), BeadDecoration.has(input.base()) ? BeadDecoration.pose(input.base()) : BeadDecoration.defaults(input.base()), input.template(), registries);
    }
    /**
     * There is no fixed result item; the output is built from each input in assemble.
     */
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return ItemStack.EMPTY; }
    @Override public RecipeSerializer<?> getSerializer() { return PegboardContent.DECORATION_SMITHING.get(); }
    @Override public boolean isSpecial() { return true; }
    public static final class Serializer implements RecipeSerializer<BeadSmithingRecipe> {
        /**
         * Unit codec: the recipe definition needs no fields, and a new instance is always created.
         */
        @Override public MapCodec<BeadSmithingRecipe> codec() { return MapCodec.unit(BeadSmithingRecipe::new); }
        @Override public StreamCodec<RegistryFriendlyByteBuf, BeadSmithingRecipe> streamCodec() {
            return new StreamCodec<>() {
                // Nothing is written to or read from the network; the receiver builds a fresh
                // instance.
                @Override public BeadSmithingRecipe decode(RegistryFriendlyByteBuf buffer) { return new BeadSmithingRecipe(); }
                @Override public void encode(RegistryFriendlyByteBuf buffer, BeadSmithingRecipe recipe) {}
            };
        }
    }
}
