/*
 * Gives ForgettingManager.rescue a chance to save a dying entity after the vanilla totem check,
 * and reports a successful rescue to the caller as if a totem had fired.
 */
package com.soldarel.mixin;

import com.soldarel.content.forgetting.ForgettingManager;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A forgetting totem in either hand saves from death when no vanilla totem did. */
@Mixin(LivingEntity.class)
public abstract class ForgettingTotemMixin {
    @Inject(method = "checkTotemDeathProtection", at = @At("RETURN"), cancellable = true)
    private void soldarel$forgettingTotem(DamageSource source, CallbackInfoReturnable<Boolean> cir) {
        // The vanilla result is checked first, so rescue is only tried when no vanilla totem was
        // used.
        if (!cir.getReturnValueZ() && ForgettingManager.rescue((LivingEntity) (Object) this, source)) {
            cir.setReturnValue(true);
        }
    }
}
