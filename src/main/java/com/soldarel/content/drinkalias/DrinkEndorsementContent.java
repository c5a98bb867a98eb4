/*
 * Registers the coupon item, its menu type, a harmful upside_down mob effect and two recipe
 * serializers through the deferred registers on Soldarel. It also hooks network payload
 * registration onto the mod bus. The holders resolve only after registration runs, so get() must
 * not be called earlier. DrinkCouponRecipe.getSerializer reads RECIPE this way.
 */
package com.soldarel.content.drinkalias;

import com.soldarel.Soldarel;
import com.soldarel.content.drinkalias.effects.DrinkDilutionRecipe;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class DrinkEndorsementContent {
  public static final DeferredItem<DrinkCouponItem> COUPON =
      Soldarel.ITEMS.register("drink_alias_coupon", DrinkCouponItem::new);
  public static final DeferredHolder<MenuType<?>, MenuType<DrinkCouponMenu>> MENU =
      Soldarel.MENU_TYPES.register(
          "drink_alias_coupon",
          () -> IMenuTypeExtension.create(DrinkCouponMenu::new));
  public static final DeferredHolder<MobEffect, MobEffect> UPSIDE_DOWN =
      Soldarel.MOB_EFFECTS.register(
          "upside_down",
          () -> new MobEffect(MobEffectCategory.HARMFUL, 0xB58DDB) {});
  public static final DeferredHolder<
      RecipeSerializer<?>, DrinkCouponRecipe.Serializer> RECIPE =
      Soldarel.RECIPE_SERIALIZERS.register(
          "drink_alias_coupon", DrinkCouponRecipe.Serializer::new);
  public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<DrinkDilutionRecipe>> DILUTION = Soldarel.RECIPE_SERIALIZERS.register("drink_alias_dilution", () -> new SimpleCraftingRecipeSerializer<>(DrinkDilutionRecipe::new));

  public static void init(final IEventBus modBus) {
    modBus.addListener(DrinkAliasNetwork::register);
  }

  private DrinkEndorsementContent() {}
}
