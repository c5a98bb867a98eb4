/*
 * Applies vermin combat rules to living entities. Silverfish cannot attack morphed players,
 * VerminCombat can veto incoming damage on the server, and restricted entities are stopped from
 * starting, releasing or completing the use of blocked items.
 */
package com.soldarel.mixin;

import com.soldarel.content.vermin.VerminCombat;
import com.soldarel.content.vermin.VerminMorph;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class VerminLivingCombatMixin {
    /**
     * A silverfish reports that it cannot attack a player on whom VerminMorph is active. Any other
     * attacker or target falls through to vanilla canAttack.
     */
    @Inject(method = "canAttack(Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"),
            cancellable = true)
    private void soldarel$silverfishFriend(LivingEntity target, CallbackInfoReturnable<Boolean> info) {
        if ((Object) this instanceof Silverfish && target instanceof Player && VerminMorph.active(target)) {
            info.setReturnValue(false);
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void soldarel$verminOnlyMelee(DamageSource source, float amount, CallbackInfoReturnable<Boolean> info) {
        LivingEntity victim = (LivingEntity) (Object) this;
        // The veto is checked only on the server. Returning false skips vanilla hurt entirely, so
        // the hit counts as not dealt.
        if (!victim.level().isClientSide && VerminCombat.blocksDamage(victim, source)) info.setReturnValue(false);
    }

    @Inject(method = "startUsingItem", at = @At("HEAD"), cancellable = true)
    private void soldarel$verminNoWeaponUse(InteractionHand hand, CallbackInfo info) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Checked before vanilla starts the use, so a blocked item in the given hand never enters
        // the using state.
        if (VerminCombat.restricted(entity) && VerminCombat.blocksItemUse(entity.getItemInHand(hand))) info.cancel();
    }

    @Inject(method = {"releaseUsingItem", "completeUsingItem"}, at = @At("HEAD"), cancellable = true)
    private void soldarel$verminNoWeaponRelease(CallbackInfo info) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Covers an item already in use while the entity is restricted. Instead of being released
        // or completed, the use is ended by stopUsingItem, so the item's release or completion
        // effect never happens.
        if (VerminCombat.restricted(entity) && VerminCombat.blocksItemUse(entity.getUseItem())) {
            entity.stopUsingItem();
            info.cancel();
        }
    }
}
