/*
 * Passes every sky color from ClientLevel.getSkyColor through JadeRabbitAtmosphere.sky along with
 * the partial tick; injecting at RETURN makes the vanilla color the input. Only the color and the
 * partial tick reach the filter.
 */
package com.soldarel.mixin;

import com.soldarel.client.jaderabbit.JadeRabbitAtmosphere;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class JadeRabbitSkyColorMixin {
    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void soldarel$jadeSky(Vec3 position, float partial, CallbackInfoReturnable<Vec3> result) {
        result.setReturnValue(JadeRabbitAtmosphere.sky(result.getReturnValue(), partial));
    }
}
