/*
 * Changes mob behavior for two managers. A mob whose forgetting fade is at least 100 cannot hurt a
 * player. A mob wearing a hanger skips both vanilla lookAt and head clamping, and
 * HangerHeadManager.enforce runs instead, so its head is set by that manager rather than by
 * vanilla turning.
 */
package com.soldarel.mixin;

import com.soldarel.content.HangerHeadManager;
import com.soldarel.content.forgetting.ForgettingManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class MobMixin {
    @Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true)
    private void soldarel$noForgottenAttack(Entity target, CallbackInfoReturnable<Boolean> cir) {
        Mob self = (Mob) (Object) this;
        // Returning false reports the attack as failed. The threshold includes 100, so a fade of
        // 99 still attacks. Targets that are not players are never blocked here.
        if (target instanceof Player && ForgettingManager.fade(self) >= 100) cir.setReturnValue(false);
    }

    @Inject(method = "lookAt", at = @At("HEAD"), cancellable = true)
    private void soldarel$keepHangerFacingFixed(Entity target, float yMaxRotSpeed,
                                                   float xMaxRotAngle, CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        if (HangerHeadManager.isWearingHanger(self)) {
            // Both hooks call enforce before cancelling, so the fixed facing is reapplied each
            // time vanilla would otherwise turn the head.
            HangerHeadManager.enforce(self);
            ci.cancel();
        }
    }

    @Inject(method = "clampHeadRotationToBody", at = @At("HEAD"), cancellable = true)
    private void soldarel$skipHangerHeadClamp(CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        if (HangerHeadManager.isWearingHanger(self)) {
            HangerHeadManager.enforce(self);
            ci.cancel();
        }
    }
}
