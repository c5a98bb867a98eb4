/*
 * Keeps a living server player in bed while PillowManager.isBeingSmothered reports true, by
 * cancelling the vanilla wake-up method before it runs.
 */
package com.soldarel.mixin;

import com.soldarel.content.PillowManager;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerSleepMixin {
    @Inject(method = "stopSleepInBed", at = @At("HEAD"), cancellable = true)
    private void soldarel$stayInBedWhileSmothered(boolean wakeImmediately, boolean updateLevelForSleepingPlayers, CallbackInfo ci) {
        // The double cast is needed because the mixin class is not a ServerPlayer at compile time;
        // at runtime this is the player.
        ServerPlayer player = (ServerPlayer) (Object) this;
        if (player.isAlive() && PillowManager.isBeingSmothered(player)) {
            ci.cancel();
        }
    }
}
