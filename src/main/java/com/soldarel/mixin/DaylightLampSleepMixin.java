/*
 * Cancels the start of sleeping for players and villagers whenever DaylightLampSleep reports lamp
 * light at the bed, so they never take the sleeping pose; other entities sleep as usual.
 */
package com.soldarel.mixin;

import com.soldarel.content.lightbulb.DaylightLampSleep;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class DaylightLampSleepMixin {
    /// Stops players and villagers from entering their sleeping pose when Daylight Lamp light
    /// prevents sleep at the bed.
    @Inject(method = "startSleeping", at = @At("HEAD"), cancellable = true)
    private void soldarel$daylightPreventsRest(BlockPos bedPos, CallbackInfo callback) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // The type check comes first, so preventsSleep is never consulted for other mobs.
        if ((entity instanceof Player || entity instanceof Villager) && DaylightLampSleep.preventsSleep(entity, bedPos)) {
            // Cancelling at the head skips the whole vanilla method, so no part of entering sleep
            // is applied.
            callback.cancel();
        }
    }
}
