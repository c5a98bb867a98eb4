/*
 * Makes the crafting player available through DrinkCraftingContext while a crafting table
 * recomputes its result and while it checks recipe matches. Each wrapper sets the context, runs
 * the vanilla method, and then, in a finally block, restores whatever value set returned. As a
 * result, nested or throwing calls leave the earlier player in place.
 */
package com.soldarel.mixin;

import com.soldarel.content.drinkalias.DrinkCraftingContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(CraftingMenu.class)
public abstract class DrinkCouponCraftingMixin {
    /**
     * Shadowed so the instance recipeMatches wrapper can reach the menu's player, since
     * recipeMatches takes no player argument.
     */
    @Shadow @Final private Player player;

    /**
     * slotChangedCraftingGrid is static, so the player comes from its own parameters rather than
     * from the shadowed field.
     */
    @WrapMethod(method = "slotChangedCraftingGrid")
    private static void soldarel$drinkActor(AbstractContainerMenu menu, Level level, Player player,
                                               CraftingContainer craft, ResultContainer result,
                                               RecipeHolder<CraftingRecipe> recipe, Operation<Void> original) {
        // set returns the previous player; restoring that value rather than null keeps an outer
        // context intact when these calls nest.
        Player old = DrinkCraftingContext.set(player);
        try { original.call(menu, level, player, craft, result, recipe); }
        finally { DrinkCraftingContext.set(old); }
    }

    @WrapMethod(method = "recipeMatches")
    private boolean soldarel$drinkRecipeMatch(RecipeHolder<CraftingRecipe> recipe,
                                                 Operation<Boolean> original) {
        Player old = DrinkCraftingContext.set(this.player);
        try { return original.call(recipe); }
        finally { DrinkCraftingContext.set(old); }
    }
}
