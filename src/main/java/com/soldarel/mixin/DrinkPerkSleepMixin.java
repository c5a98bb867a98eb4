/*
 * Checks DrinkTimedPerks.preventsSleep at the head of LivingEntity.startSleeping and cancels the
 * whole call when it returns true, so none of vanilla's sleeping state is set.
 */
package com.soldarel.mixin;

import com.soldarel.content.drinkalias.effects.DrinkTimedPerks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class DrinkPerkSleepMixin {
    /** Cancels sleeping while a caffeine perk keeps the entity awake. */
    @Inject(method = "startSleeping", at = @At("HEAD"), cancellable = true)
    private void soldarel$caffeine(BlockPos bed, CallbackInfo callback) {
        // Any living entity is checked here, not only players.
        if (DrinkTimedPerks.preventsSleep((LivingEntity)(Object)this)) callback.cancel();
    }
}
