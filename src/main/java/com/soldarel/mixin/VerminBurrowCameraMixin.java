/*
 * After vanilla positions the camera each frame, hands the camera and the partial tick to
 * VerminBurrowClient, which may then adjust it.
 */
package com.soldarel.mixin;

import com.soldarel.client.vermin.VerminBurrowClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 800 is below the default of 1000, so this mixin is applied before default-priority
 * mixins on Camera.
 */
@Mixin(value = Camera.class, priority = 800)
public abstract class VerminBurrowCameraMixin {
    @Inject(method = "setup", at = @At("TAIL"))
    private void soldarel$burrowCamera(BlockGetter level, Entity entity, boolean detached, boolean mirrored,
                                          float partialTicks, CallbackInfo info) {
        VerminBurrowClient.focus((Camera) (Object) this, partialTicks);
    }
}
