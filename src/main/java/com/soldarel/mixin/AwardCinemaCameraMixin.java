/*
 * Passes the camera and the frame's partial tick to AwardCinema.camera each time vanilla setup
 * finishes. Because this runs at TAIL, AwardCinema sees the fully placed camera and can change its
 * final position and rotation.
 */
package com.soldarel.mixin;

import com.soldarel.client.awards.AwardCinema;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Camera.class, priority = 900)
public abstract class AwardCinemaCameraMixin {
    @Inject(method = "setup", at = @At("TAIL"))
    private void soldarel$awardCamera(BlockGetter level, Entity entity, boolean detached,
            boolean mirrored, float partialTick, CallbackInfo ci) {
        AwardCinema.camera((Camera) (Object) this, partialTick);
    }
}
