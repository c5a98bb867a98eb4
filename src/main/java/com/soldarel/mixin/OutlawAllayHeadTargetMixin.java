/*
 * Adds a check at the start of TargetingConditions.test. When OutlawAllayHeads.blocksTarget is
 * true for the seeker and target, the test returns false before any vanilla condition is
 * evaluated; otherwise vanilla runs unchanged.
 */
package com.soldarel.mixin;

import com.soldarel.content.outlawallay.OutlawAllayHeads;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TargetingConditions.class)
public abstract class OutlawAllayHeadTargetMixin {
    @Inject(method = "test", at = @At("HEAD"), cancellable = true)
    private void soldarel$outlawHeadTarget(LivingEntity seeker, LivingEntity target,
            CallbackInfoReturnable<Boolean> ci) {
        // Rejects targets that OutlawAllayHeads forbids for this seeker.
        if (OutlawAllayHeads.blocksTarget(seeker, target)) ci.setReturnValue(false);
    }
}
