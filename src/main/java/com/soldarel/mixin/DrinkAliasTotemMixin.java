/*
 * Runs after vanilla's totem check has produced its answer, and offers a second chance only when
 * that answer was false. A successful CouponState.rescue turns the result into true, so the caller
 * treats the death as prevented, exactly as with a totem.
 */
package com.soldarel.mixin;

import com.soldarel.content.drinkalias.effects.CouponState;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Falls back to a coupon rescue when vanilla totem protection did not save the entity. */
@Mixin(value = LivingEntity.class, priority = 900)
public abstract class DrinkAliasTotemMixin {
    @Inject(method = "checkTotemDeathProtection", at = @At("RETURN"), cancellable = true)
    private void soldarel$drinkCouponRescue(DamageSource source, CallbackInfoReturnable<Boolean> cir) {
        // getReturnValueZ reads the primitive boolean, and short-circuiting means rescue is never
        // attempted when a totem already saved the entity.
        if (!cir.getReturnValueZ() && CouponState.rescue((LivingEntity) (Object) this, source)) {
            cir.setReturnValue(true);
        }
    }
}
