/*
 * Three injections on the item bar all ask soldarel$showPortion, so the bar's visibility, width
 * and color switch over together. When that check fails, each getter keeps its vanilla return
 * value.
 */
package com.soldarel.mixin;

import com.soldarel.content.drinkalias.DrinkAliasViews;
import com.soldarel.content.drinkalias.effects.DrinkEligibility;
import com.soldarel.content.drinkalias.effects.DrinkPortions;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Draws the native durability slot as the drink "portion" indicator. */
@Mixin(ItemStack.class)
public abstract class DrinkAliasPortionBarMixin {
    /**
     * True only for a non-damageable drink that is halved, has at least one dilution, or has a
     * client view that is online and lists the "pure" perk. Excluding damageable items keeps a
     * real durability bar from being replaced.
     */
    @Unique
    private boolean soldarel$showPortion() {
        ItemStack stack = (ItemStack) (Object) this;
        if (stack.isDamageableItem() || !DrinkEligibility.isDrink(stack)) return false;
        // Half and dilution state come from the stack itself, so this branch needs no alias view.
        if (DrinkPortions.half(stack) || DrinkPortions.dilutions(stack) > 0) return true;
        DrinkAliasViews.View view = DrinkAliasViews.get(stack);
        return view != null && view.online() && view.perks().contains("pure");
    }

    @Inject(method = "isBarVisible", at = @At("RETURN"), cancellable = true)
    private void soldarel$portionVisible(CallbackInfoReturnable<Boolean> cir) {
        if (soldarel$showPortion()) cir.setReturnValue(true);
    }

    @Inject(method = "getBarWidth", at = @At("RETURN"), cancellable = true)
    private void soldarel$portionWidth(CallbackInfoReturnable<Integer> cir) {
        // Vanilla bar widths run from 0 to 13, so a halved drink shows 6 (about half) and every
        // other qualifying drink shows the full 13.
        if (soldarel$showPortion()) cir.setReturnValue(DrinkPortions.half((ItemStack) (Object) this) ? 6 : 13);
    }

    @Inject(method = "getBarColor", at = @At("RETURN"), cancellable = true)
    private void soldarel$portionColor(CallbackInfoReturnable<Integer> cir) {
        // A fixed RGB color is used for every portion state, so only the width tells a halved
        // drink apart.
        if (soldarel$showPortion()) cir.setReturnValue(0x64D8E8);
    }
}
