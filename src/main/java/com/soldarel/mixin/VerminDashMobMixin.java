/*
 * Skips a mob's whole server-side AI step on any tick that VerminDash reports it as dashing.
 * Goals, navigation and movement controls do not run that tick.
 */
package com.soldarel.mixin;

import com.soldarel.content.vermin.VerminDash;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class VerminDashMobMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void soldarel$dashOwnsMovement(CallbackInfo info) {
        if (VerminDash.active((Mob) (Object) this)) info.cancel();
    }
}
