/*
 * Gives the player's own inventory crafting grid the same context as the crafting table:
 * recipeMatches runs with the menu's owner set in DrinkCraftingContext, and the previous value is
 * restored in finally.
 */
package com.soldarel.mixin;

import com.soldarel.content.drinkalias.DrinkCraftingContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(InventoryMenu.class)
public abstract class DrinkCouponInventoryMixin {
    /**
     * owner is the player this inventory menu belongs to, since recipeMatches receives no player.
     */
    @Shadow @Final private Player owner;

    @WrapMethod(method = "recipeMatches")
    private boolean soldarel$drinkRecipeMatch(RecipeHolder<CraftingRecipe> recipe,
                                                 Operation<Boolean> original) {
        Player old = DrinkCraftingContext.set(owner);
        try { return original.call(recipe); }
        finally { DrinkCraftingContext.set(old); }
    }
}
