/*
 * Keeps a living entity asleep while it is being smothered, by cancelling stopSleeping before it
 * runs whenever the entity is alive and PillowManager reports it as smothered.
 */
package com.soldarel.mixin;

import com.soldarel.content.PillowManager;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntitySleepMixin {
    @Inject(method = "stopSleeping", at = @At("HEAD"), cancellable = true)
    private void soldarel$stayAsleepWhileSmothered(CallbackInfo ci) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Because of the isAlive check, a dead entity is never held asleep here, even if it is
        // still counted as smothered.
        if (entity.isAlive() && PillowManager.isBeingSmothered(entity)) ci.cancel();
    }
}
