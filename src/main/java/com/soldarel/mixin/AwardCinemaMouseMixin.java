/*
 * Stops the mouse from turning the player while AwardCinema.ceremonyLocked reports true, by
 * cancelling turnPlayer before it runs. At all other times the vanilla method runs unchanged.
 */
package com.soldarel.mixin;

import com.soldarel.client.awards.AwardCinema;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class AwardCinemaMouseMixin {
    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void soldarel$awardLook(double frameTime, CallbackInfo ci) {
        if (AwardCinema.ceremonyLocked()) {
            ci.cancel();
        }
    }
}
