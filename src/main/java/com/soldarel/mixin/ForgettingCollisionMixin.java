/*
 * Skips an entity-to-entity push whenever ForgettingConsequences says collision between the two
 * should be ignored.
 */
package com.soldarel.mixin;

import com.soldarel.content.forgetting.ForgettingConsequences;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Faded players neither push nor are pushed by living entities. */
@Mixin(Entity.class)
public abstract class ForgettingCollisionMixin {
    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void soldarel$passThroughFaded(Entity other, CallbackInfo ci) {
        // Cancelling at HEAD drops the whole call, and vanilla push moves both this entity and the
        // other.
        if (ForgettingConsequences.ignoreCollision((Entity) (Object) this, other)) ci.cancel();
    }
}
