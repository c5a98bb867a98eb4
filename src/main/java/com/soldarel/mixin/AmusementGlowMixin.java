/*
 * Makes an entity report itself as glowing whenever AmusementClient.shouldGlow accepts it, after
 * the vanilla glow check has run.
 */
package com.soldarel.mixin;

import com.soldarel.client.amusement.AmusementClient;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class AmusementGlowMixin {
    @Inject(method = "isCurrentlyGlowing", at = @At("RETURN"), cancellable = true)
    private void soldarel$bookMerchantGlow(CallbackInfoReturnable<Boolean> result) {
        // A result that is already true is left alone, so shouldGlow is asked only about entities
        // that are not already glowing.
        if (!result.getReturnValueZ() && AmusementClient.shouldGlow((Entity) (Object) this)) {
            result.setReturnValue(true);
        }
    }
}
