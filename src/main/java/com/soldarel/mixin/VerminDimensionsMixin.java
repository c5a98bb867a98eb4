/*
 * Replaces a living entity's size with the value from VerminDimensions while VerminMorph is
 * active. It also stores a per-entity flag that VerminDimensions reads and writes through its
 * Access interface.
 */
package com.soldarel.mixin;

import com.soldarel.content.vermin.VerminDimensions;
import com.soldarel.content.vermin.VerminMorph;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LivingEntity.class)
public abstract class VerminDimensionsMixin implements VerminDimensions.Access {
    /**
     * Per-entity flag added to LivingEntity. It starts false and is read and written only through
     * the two Access methods below.
     */
    @Unique private boolean soldarel$verminDimensionsActive;

    @Override
    public boolean soldarel$verminDimensionsActive() {
        return soldarel$verminDimensionsActive;
    }

    @Override
    public void soldarel$verminDimensionsActive(boolean active) {
        soldarel$verminDimensionsActive = active;
    }

    @WrapMethod(method = "getDimensions")
    private EntityDimensions soldarel$verminSize(Pose pose, Operation<EntityDimensions> original) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // While nativeQuery() is true, even a morphed entity gets the vanilla size for its pose.
        // Otherwise a morphed entity gets VerminDimensions.dimensions whatever its pose.
        if (!VerminDimensions.nativeQuery() && VerminMorph.active(entity)) {
            return VerminDimensions.dimensions(entity);
        }
        return original.call(pose);
    }
}
