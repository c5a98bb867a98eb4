/*
 * Post-processes two client-level results after vanilla has computed them. The sky colour is
 * passed through LightBulbAtmosphere.sky with the camera position and partial tick, and star
 * brightness is scaled down by the lamp's influence.
 */
package com.soldarel.mixin;

import com.soldarel.client.LightBulbAtmosphere;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Blends vanilla's computed sky color with the Daylight Lamp's daylight sky and fades the
/// stars by the lamp's influence.
@Mixin(value = ClientLevel.class, priority = 900)
public abstract class DaylightLampSkyMixin {
    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void soldarel$daylightSky(Vec3 cameraPos, float partialTick, CallbackInfoReturnable<Vec3> callback) {
        // Receives vanilla's colour as input, so any earlier sky changes are blended rather than
        // replaced.
        callback.setReturnValue(LightBulbAtmosphere.sky(callback.getReturnValue(), cameraPos, partialTick));
    }

    @Inject(method = "getStarBrightness", at = @At("RETURN"), cancellable = true)
    private void soldarel$daylightStars(float partialTick, CallbackInfoReturnable<Float> callback) {
        // A brightness of 0.8 with an influence of 0.25 gives 0.6; an influence of 1 hides the
        // stars entirely.
        callback.setReturnValue(callback.getReturnValue() * (1f - LightBulbAtmosphere.influence(partialTick)));
    }
}
