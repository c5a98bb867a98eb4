/*
 * Runs after isInvisibleTo returns; entities that would be hidden from the viewer are shown when
 * BinocularClientEffects says to reveal them.
 */
package com.soldarel.mixin;

import com.soldarel.client.BinocularClientEffects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityClientVisibilityMixin {

    @Inject(method = "isInvisibleTo", at = @At("RETURN"), cancellable = true)
    private void soldarel$revealInvisibleEntitiesToHelmetWolfOwner(
            Player viewer,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // Only true results are changed, so no visible entity is ever made invisible here.
        if (callback.getReturnValueZ()
                && BinocularClientEffects.shouldRevealInvisibleEntity((Entity) (Object) this, viewer)) {
            callback.setReturnValue(false);
        }
    }
}
