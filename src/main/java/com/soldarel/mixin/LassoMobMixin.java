/*
 * While LassoManager reports a mob as bound, both its server AI step and its despawn check are
 * cancelled. The mob neither pursues goals nor despawns until it is released.
 */
package com.soldarel.mixin;

import com.soldarel.content.lasso.LassoManager;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class LassoMobMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void soldarel$boundAi(CallbackInfo ci) {
        // Skipping the AI step halts goal selection, navigation and movement control for the whole
        // tick.
        if (LassoManager.isBound((Mob)(Object)this)) ci.cancel();
    }

    @Inject(method = "checkDespawn", at = @At("HEAD"), cancellable = true)
    private void soldarel$boundDespawn(CallbackInfo ci) {
        // A bound mob persists even far from any player, because the despawn check never runs.
        if (LassoManager.isBound((Mob)(Object)this)) ci.cancel();
    }
}
