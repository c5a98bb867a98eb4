/*
 * Wraps the two removals done by the effect clear command so that each one can also end forgetting
 * through ForgettingManager.clearByCommand. The command then counts a target as affected when
 * either the vanilla removal or the forgetting clear reports a change.
 */
package com.soldarel.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.soldarel.content.forgetting.ForgettingContent;
import com.soldarel.content.forgetting.ForgettingManager;

import net.minecraft.core.Holder;
import net.minecraft.server.commands.EffectCommands;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** /effect clear also ends forgetting, whose effect can't be removed while its state is on; a target counts when either removal did something. */
@Mixin(EffectCommands.class)
public abstract class ForgettingEffectCommandsMixin {
    @WrapOperation(method = "clearEffects", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;removeAllEffects()Z"))
    private static boolean soldarel$clearForgetting(LivingEntity entity, Operation<Boolean> original) {
        // The non-short-circuit | makes both calls always run: with ||, a true from clearByCommand
        // would skip removeAllEffects. For example, clearByCommand true with no other effects
        // gives true, and the target is counted.
        return ForgettingManager.clearByCommand(entity) | original.call(entity);
    }

    @WrapOperation(method = "clearEffect", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;removeEffect(Lnet/minecraft/core/Holder;)Z"))
    private static boolean soldarel$clearForgettingEffect(LivingEntity entity, Holder<MobEffect> effect, Operation<Boolean> original) {
        // clearByCommand runs only when the named effect is the forgetting effect, and it is
        // evaluated into a local before original.call. The state is therefore already off when
        // vanilla tries to remove the effect.
        boolean forgetting = effect.value() == ForgettingContent.EFFECT.get() && ForgettingManager.clearByCommand(entity);
        // Only the precomputed flag follows ||, so the vanilla removal is always attempted.
        return original.call(entity, effect) || forgetting;
    }
}
