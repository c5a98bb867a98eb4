/*
 * Keeps a living player in bed while PillowManager reports them as smothered, by cancelling
 * stopSleepInBed before it runs. The exception is when DaylightLampSleep says the player is
 * prevented from sleeping.
 */
package com.soldarel.mixin;

import com.soldarel.content.PillowManager;
import com.soldarel.content.lightbulb.DaylightLampSleep;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerSleepMixin {
    @Inject(method = "stopSleepInBed", at = @At("HEAD"), cancellable = true)
    private void soldarel$stayInBedWhileSmothered(boolean forcefulWakeUp, boolean updateLevelForSleepingPlayers,
                                                     CallbackInfo info) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // All three conditions must hold. A dead player, or one whom DaylightLampSleep prevents
        // from sleeping, leaves bed normally, whether the wake-up is forceful or not.
        if (player.isAlive() && PillowManager.isBeingSmothered(player)
                && !DaylightLampSleep.preventsSleep(player)) {
            info.cancel();
        }
    }
}
