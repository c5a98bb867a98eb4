/*
 * Wraps ItemStack.finishUsingItem so DrinkEffects can observe a use finishing. beforeNativeTick
 * returns a value before the vanilla call, and afterNativeTick receives that same value
 * afterwards, together with the entity and the item.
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
public abstract class DrinkAliasNativeFinishMixin {
    @WrapMethod(method = "finishUsingItem")
    private ItemStack soldarel$intrinsicFinish(Level level, LivingEntity entity,
                                                  Operation<ItemStack> original) {
        // A one-item copy is taken before the call because finishing can shrink or replace this
        // stack; the copy keeps the consumed item readable for afterNativeTick.
        ItemStack input = ((ItemStack) (Object) this).copyWithCount(1);
        Object before = DrinkEffects.beforeNativeTick(entity, input);
        ItemStack result = original.call(level, entity);
        DrinkEffects.afterNativeTick(entity, input, before);
        return result;
    }
}
