/*
 * Sets DrinkCraftingContext to the taking player while a crafting result slot's onTake consumes
 * ingredients and hands back remainders. The previous value is restored afterwards, even if onTake
 * throws.
 */
package com.soldarel.mixin;

import com.soldarel.content.drinkalias.DrinkCraftingContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ResultSlot.class)
public abstract class DrinkCouponResultMixin {
    @WrapMethod(method = "onTake")
    private void soldarel$drinkRemainders(Player player, ItemStack result, Operation<Void> original) {
        Player old = DrinkCraftingContext.set(player);
        try { original.call(player, result); }
        finally { DrinkCraftingContext.set(old); }
    }
}
