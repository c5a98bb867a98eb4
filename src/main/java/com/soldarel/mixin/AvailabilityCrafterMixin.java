/*
 * While any item is disabled, the crafter's recipe lookup is answered by querying the level's live
 * recipe manager for a crafting recipe that matches the input. With nothing disabled, the vanilla
 * method runs as normal.
 */
package com.soldarel.mixin;

import com.soldarel.ItemAvailability;

import java.util.Optional;

import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CrafterBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CrafterBlock.class)
public abstract class AvailabilityCrafterMixin {
    /**
     * 存在被禁用物品时，自动合成器直接查询实时 RecipeManager。
     */
    @Inject(method = "getPotentialResults(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/crafting/CraftingInput;)Ljava/util/Optional;", at = @At("HEAD"), cancellable = true)
    private static void soldarel$liveRecipe(Level level, CraftingInput input,
            CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> cir) {
        // The check is made on every lookup, so it follows the current disabled set.
        if (ItemAvailability.hasDisabledItems()) {
            // Setting the return value at HEAD makes this Optional the crafter's result; it is
            // empty when no crafting recipe matches.
            cir.setReturnValue(level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level));
        }
    }
}
