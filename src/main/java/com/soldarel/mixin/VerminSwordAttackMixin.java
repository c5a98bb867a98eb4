/*
 * Three hooks on Player.attack share one boolean through @Share, and it lives for a single attack
 * call. At the start, the hook records whether the hit is charged. The enchanted-damage call is
 * routed through VerminSwordContent.enchantedDamage. After target.hurt succeeds,
 * VerminSwordContent.landed is called, but only for a charged hit.
 */
package com.soldarel.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.soldarel.content.vermin.VerminSwordContent;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The silverfish sword's charged hit: whether it is charged is taken before the attack resets the attack strength; its
 * enchantment damage counts the target as sensitive to Bane of Arthropods, and the hit, once landed, gives vermin.
 */
@Mixin(Player.class)
public abstract class VerminSwordAttackMixin {
    /**
     * HEAD runs before anything later in attack resets the attack strength, so the charge check
     * still sees the swing's real strength.
     */
    @Inject(method = "attack", at = @At("HEAD"))
    private void soldarel$verminCharged(Entity target, CallbackInfo ci, @Share("verminCharged") LocalBooleanRef charged) {
        charged.set(VerminSwordContent.charged((Player) (Object) this, target));
    }

    @WrapOperation(method = "attack", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;getEnchantedDamage(Lnet/minecraft/world/entity/Entity;FLnet/minecraft/world/damagesource/DamageSource;)F"))
    private float soldarel$verminEnchantedDamage(Player attacker, Entity target, float damage, DamageSource source, Operation<Float> original) {
        // The original call is handed over as a supplier, so VerminSwordContent decides whether
        // the vanilla enchanted damage is computed at all and can use or replace its value.
        return VerminSwordContent.enchantedDamage(attacker, target, () -> original.call(attacker, target, damage, source));
    }

    @WrapOperation(method = "attack", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean soldarel$verminLanded(Entity target, DamageSource source, float amount, Operation<Boolean> original,
            @Share("verminCharged") LocalBooleanRef charged) {
        boolean hit = original.call(target, source, amount);
        // landed runs only when hurt returned true and the recorded flag is set, so a charged hit
        // that deals no damage grants nothing. The vanilla result is returned unchanged either
        // way.
        if (hit && charged.get()) VerminSwordContent.landed((Player) (Object) this, target);
        return hit;
    }
}
