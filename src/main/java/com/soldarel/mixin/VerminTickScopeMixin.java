/*
 * Ticks each server entity, or each passenger, inside VerminCombat.inTick when
 * VerminCombat.needsTickScope says it needs one, and ticks all others directly. This makes the
 * scope cover everything the vanilla tick does.
 */
package com.soldarel.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.soldarel.content.vermin.VerminCombat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/** Records the entity being ticked, so that what a restricted mob spawns or causes during its tick is blocked. */
@Mixin(ServerLevel.class)
public abstract class VerminTickScopeMixin {
    @WrapMethod(method = "tickNonPassenger")
    private void soldarel$verminTickScope(Entity entity, Operation<Void> original) {
        if (VerminCombat.needsTickScope(entity)) VerminCombat.inTick(entity, () -> original.call(entity));
        else original.call(entity);
    }

    @WrapMethod(method = "tickPassenger")
    private void soldarel$verminPassengerScope(Entity vehicle, Entity passenger, Operation<Void> original) {
        // For passengers the scope check and the recorded entity are the passenger, not the
        // vehicle. Both arguments still go to the vanilla call.
        if (VerminCombat.needsTickScope(passenger)) VerminCombat.inTick(passenger, () -> original.call(vehicle, passenger));
        else original.call(vehicle, passenger);
    }
}
