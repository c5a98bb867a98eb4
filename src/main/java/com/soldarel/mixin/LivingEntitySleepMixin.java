/*
 * Cancels a living entity's wake-up while it is alive, being smothered and not kept awake by the
 * daylight lamp; if any of these fails, stopSleeping runs normally.
 */
package com.soldarel.mixin;

import com.soldarel.content.PillowManager;
import com.soldarel.content.lightbulb.DaylightLampSleep;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps a smothered entity asleep unless the daylight lamp prevents sleep. */
@Mixin(LivingEntity.class)
public abstract class LivingEntitySleepMixin {

    @Inject(method = "stopSleeping", at = @At("HEAD"), cancellable = true)
    private void soldarel$stayAsleepWhileSmothered(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The alive check comes first, so a dead entity is never held asleep.
        if (self.isAlive() && PillowManager.isBeingSmothered(self) && !DaylightLampSleep.preventsSleep(self)) {
            // Cancelling at HEAD skips the whole normal wake-up, leaving the entity asleep.
            ci.cancel();
        }
    }
}
