/*
 * Wraps the entity-type test inside EntityPredicate.matches so it also passes for a living entity
 * that VerminSwordContent.baneTarget marks. This applies only when the predicate asks for exactly
 * the tag of entities sensitive to Bane of Arthropods.
 */
package com.soldarel.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.soldarel.content.vermin.VerminSwordContent;

import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.EntityTypePredicate;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Bane of Arthropods' entity-type condition also accepts the target of a charged silverfish sword hit. */
@Mixin(EntityPredicate.class)
public abstract class VerminBaneTargetMixin {
    @WrapOperation(method = "matches(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/advancements/critereon/EntityTypePredicate;matches(Lnet/minecraft/world/entity/EntityType;)Z"))
    private boolean soldarel$verminBaneTarget(EntityTypePredicate predicate, EntityType<?> type, Operation<Boolean> original,
            @Local(argsOnly = true) Entity entity) {
        // The vanilla test runs first and short-circuits. Otherwise the predicate's type set must
        // be a named tag equal to that tag. A plain list of entity types has no key, so unwrapKey
        // is empty and the extra case fails; only conditions written as that tag are widened.
        return original.call(predicate, type) || entity instanceof LivingEntity living && VerminSwordContent.baneTarget(living)
                && predicate.types().unwrapKey().filter(EntityTypeTags.SENSITIVE_TO_BANE_OF_ARTHROPODS::equals).isPresent();
    }
}
