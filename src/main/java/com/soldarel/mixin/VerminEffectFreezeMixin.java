/*
 * Freezes the vermin effect on entities wearing the vermin necklace. Instead of vanilla ticking,
 * it calls VerminProgress.frozen and reports the effect as still active.
 */
package com.soldarel.mixin;

import com.soldarel.content.vermin.VerminContent;
import com.soldarel.content.vermin.VerminNecklaceContent;
import com.soldarel.content.vermin.VerminProgress;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MobEffectInstance.class)
public abstract class VerminEffectFreezeMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void soldarel$freezeVermin(LivingEntity entity, Runnable onChange, CallbackInfoReturnable<Boolean> info) {
        MobEffectInstance self = (MobEffectInstance) (Object) this;
        // Vanilla ticking goes ahead for an effect with no time left, for any other effect, and
        // for an entity without the necklace.
        if (!(self.isInfiniteDuration() || self.getDuration() > 0)
                || !self.getEffect().equals(VerminContent.EFFECT) || !VerminNecklaceContent.worn(entity)) return;
        VerminProgress.frozen(entity);
        // Returning true keeps the effect, and since vanilla tick is skipped, its duration is not
        // counted down this tick.
        info.setReturnValue(true);
    }
}
