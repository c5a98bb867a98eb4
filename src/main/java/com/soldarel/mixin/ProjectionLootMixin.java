/*
 * Cancels death loot and experience drops for any living entity that ProjectionEvents reports as a
 * projection. Both injections run at the head of their vanilla methods, so cancelling skips the
 * whole drop step while the rest of the death handling goes on as normal.
 */
package com.soldarel.mixin;

import com.soldarel.content.projector.ProjectionEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Projections must not drop the projected monster's loot or grant its
 * experience.
 */
@Mixin(LivingEntity.class)
public abstract class ProjectionLootMixin {

    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"), cancellable = true)
    private void soldarel$noProjectionLoot(ServerLevel level, DamageSource damage, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a LivingEntity at
        // compile time, though at runtime this is the entity.
        if (ProjectionEvents.isProjection((LivingEntity) (Object) this)) ci.cancel();
    }

    /**
     * Experience has its own hook, checked the same way as loot.
     */
    @Inject(method = "dropExperience", at = @At("HEAD"), cancellable = true)
    private void soldarel$noProjectionXP(Entity killer, CallbackInfo ci) {
        if (ProjectionEvents.isProjection((LivingEntity) (Object) this)) ci.cancel();
    }
}
