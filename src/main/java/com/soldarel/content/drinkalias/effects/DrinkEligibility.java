/*
 * Classifies item stacks for the drink-alias features. isDrink accepts any non-empty, non-potion
 * stack with the drink use animation that is not in the blocked tag. knownNegative flags stacks
 * that can give a harmful effect: a pesticide beverage, a tagged item, a food effect with nonzero
 * chance, or potion contents.
 */
package com.soldarel.content.drinkalias.effects;

import com.soldarel.content.drinks.BeverageItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.alchemy.PotionContents;

public final class DrinkEligibility {
    /**
     * These are item tags in the soldarel namespace, filled by data packs.
     */
    public static final TagKey<Item> ALLOWED = tag("drink_alias_allowed");
    public static final TagKey<Item> BLOCKED = tag("drink_alias_blocked");
    public static final TagKey<Item> KNOWN_NEGATIVE = tag("drink_alias_known_negative");
    private DrinkEligibility() {}
    private static TagKey<Item> tag(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("soldarel", name));
    }
    /**
     * Potion items are always rejected. The blocked tag and the animation check run before the
     * allowed tag, so a stack in both tags is rejected.
     */
    public static boolean isDrink(ItemStack stack) {
        if (stack.isEmpty() || stack.getItem() instanceof PotionItem || stack.is(BLOCKED)
            || stack.getUseAnimation() != UseAnim.DRINK) return false;
        if (stack.is(ALLOWED)) return true;
        return true;
    }
    /**
     * One harmful source is enough, and a food effect counts only when its probability is above
     * zero.
     */
    public static boolean knownNegative(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.getItem() instanceof BeverageItem beverage && beverage.isPesticide()) return true;
        if (stack.is(KNOWN_NEGATIVE)) return true;
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) for (FoodProperties.PossibleEffect possible : food.effects())
            if (possible.probability() > 0 && possible.effect().getEffect().value().getCategory() == MobEffectCategory.HARMFUL) return true;
        PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
        if (potion != null) for (MobEffectInstance effect : potion.getAllEffects())
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) return true;
        return false;
    }
}
