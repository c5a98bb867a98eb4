/*
 * Cancels a mob's server AI step at its start whenever OutlawAllayHeads reports the mob as
 * pull-locked; the rest of the tick still runs.
 */
package com.soldarel.mixin;

import com.soldarel.content.outlawallay.OutlawAllayHeads;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class OutlawAllayHeadMobMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void soldarel$outlawHeadAi(CallbackInfo ci) {
        // Pull-locked mobs skip their AI step.
        if (OutlawAllayHeads.isPullLocked((Mob) (Object) this)) ci.cancel();
    }
}
