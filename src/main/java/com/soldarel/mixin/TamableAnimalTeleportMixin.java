/*
 * Stops a wolf from teleporting back to its owner while
 * BinocularsHelmetWolfHandler.isDistanceChasing reports it as chasing, by forcing
 * shouldTryTeleportToOwner to return false.
 */
package com.soldarel.mixin;

import com.soldarel.content.BinocularsHelmetWolfHandler;

import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Wolf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TamableAnimal.class)
public abstract class TamableAnimalTeleportMixin {
    @Inject(method = "shouldTryTeleportToOwner", at = @At("HEAD"), cancellable = true)
    private void soldarel$doNotTeleportDuringDistancePursuit(CallbackInfoReturnable<Boolean> cir) {
        // The mixin targets TamableAnimal, so the instanceof pattern limits the override to
        // wolves; other tamables and wolves that are not chasing keep the vanilla answer.
        if ((Object) this instanceof Wolf wolf
                && BinocularsHelmetWolfHandler.isDistanceChasing(wolf)) {
            cir.setReturnValue(false);
        }
    }
}
