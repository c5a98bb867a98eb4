/*
 * Intercepts the generic item-finishing step for honey bottles used by an entity wearing the light
 * bulb, taking one bottle from the stack and returning the stack in place of the usual result.
 */
package com.soldarel.mixin;

import com.soldarel.content.lightbulb.LightBulbItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Item.class)
public abstract class LightBulbHoneyMixin {

    /** Honey drunk while wearing the bulb is only consumed, skipping the usual finishing effects. */
    @Inject(method = "finishUsingItem", at = @At("HEAD"), cancellable = true)
    private void soldarel$noNutrition(ItemStack stack, Level level, LivingEntity entity, CallbackInfoReturnable<ItemStack> cir) {
        // The item test comes first, so the worn-bulb check only runs for honey bottles.
        if (stack.is(Items.HONEY_BOTTLE) && LightBulbItem.worn(entity)) {
            stack.consume(1, entity);
            // Setting the return value on this cancellable HEAD injection skips the rest of the
            // method, so the now smaller stack is what the caller gets back.
            cir.setReturnValue(stack);
        }
    }
}
