/*
 * Wraps a shapeless recipe so that, on the server, it matches only when the crafting player has
 * died at least once. It keeps the group, category, result and ingredients of the wrapped recipe.
 * The serializer reuses the vanilla shapeless codecs and converts each decoded recipe into this
 * type. The player is read from DrinkCraftingContext, so it must be set around the match call.
 */
package com.soldarel.content.drinkalias;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

/** Shapeless coupon recipe that only matches on the server for a crafting player who has died. */
public final class DrinkCouponRecipe extends ShapelessRecipe {
  public DrinkCouponRecipe(final ShapelessRecipe recipe) {
    super(
        recipe.getGroup(),
        recipe.category(),
        recipe.getResultItem(null),
        recipe.getIngredients());
  }

  @Override
  public boolean matches(final CraftingInput input, final Level level) {
    // On the client only the ingredient match counts. On the server, a null or never-died current
    // actor fails the match, because hasDied is false for anything that is not a ServerPlayer.
    return super.matches(input, level)
        && (level.isClientSide
            || DrinkEndorsement.hasDied(DrinkCraftingContext.current()));
  }

  @Override
  public RecipeSerializer<?> getSerializer() {
    return DrinkEndorsementContent.RECIPE.get();
  }

  public static final class Serializer implements RecipeSerializer<DrinkCouponRecipe> {
    private static final MapCodec<DrinkCouponRecipe> CODEC =
        RecipeSerializer.SHAPELESS_RECIPE
            .codec()
            .xmap(DrinkCouponRecipe::new, recipe -> recipe);
    private static final StreamCodec<RegistryFriendlyByteBuf, DrinkCouponRecipe> STREAM =
        RecipeSerializer.SHAPELESS_RECIPE
            .streamCodec()
            .map(DrinkCouponRecipe::new, recipe -> recipe);

    @Override
    public MapCodec<DrinkCouponRecipe> codec() {
      return CODEC;
    }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, DrinkCouponRecipe> streamCodec() {
      return STREAM;
    }
  }
}
