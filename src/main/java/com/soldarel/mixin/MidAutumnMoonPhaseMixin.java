/*
 * Makes any level that passes the festival check report moon phase 0 and moon brightness 1.0;
 * otherwise both methods fall through to the normal calculation.
 */
package com.soldarel.mixin;

import com.soldarel.content.jaderabbit.MidAutumnMoon;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelTimeAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** During the festival the moon is full and at full brightness. */
@Mixin(LevelTimeAccess.class)
public interface MidAutumnMoonPhaseMixin {

    @Inject(method = "getMoonPhase", at = @At("HEAD"), cancellable = true)
    private void soldarel$festivalPhase(CallbackInfoReturnable<Integer> callback) {
        // Only a LevelTimeAccess that is also a Level can be checked, so any other implementation
        // keeps its normal phase.
        if (this instanceof Level level && MidAutumnMoon.full(level)) {
            // Phase 0 is the full moon in the usual order of phases 0 to 7.
            callback.setReturnValue(0);
        }
    }

    @Inject(method = "getMoonBrightness", at = @At("HEAD"), cancellable = true)
    private void soldarel$festivalBrightness(CallbackInfoReturnable<Float> callback) {
        if (this instanceof Level level && MidAutumnMoon.full(level)) {
            // 1.0 is the brightness normally reported for the full moon, the top of the range.
            callback.setReturnValue(1.0F);
        }
    }
}
