/*
 * Brackets every ItemStack.onUseTick with DrinkEffects.beforeNativeTick and afterNativeTick,
 * handing the returned value across, so drink effects can compare state from before and after the
 * vanilla tick.
 */
package com.soldarel.mixin;

import com.soldarel.content.drinkalias.effects.DrinkEffects;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemStack.class)
public abstract class DrinkAliasUseTickMixin {
    @WrapMethod(method = "onUseTick")
    private void soldarel$observeDrinkTick(Level level, LivingEntity entity, int remaining,
                                              Operation<Void> original) {
        // Unlike the finish wrapper, this passes the live stack without copying it, because a use
        // tick does not consume the item.
        ItemStack stack = (ItemStack) (Object) this;
        Object before = DrinkEffects.beforeNativeTick(entity, stack);
        original.call(level, entity, remaining);
        DrinkEffects.afterNativeTick(entity, stack, before);
    }
}
