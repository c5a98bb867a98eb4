/*
 * Cancels a creeper's explosion at its start whenever LassoManager reports the creeper as bound.
 */
package com.soldarel.mixin;

import com.soldarel.content.lasso.LassoManager;

import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Creeper.class)
public abstract class LassoCreeperMixin {
    /// A bound creeper never explodes.
    @Inject(method = "explodeCreeper", at = @At("HEAD"), cancellable = true)
    private void soldarel$boundFuse(CallbackInfo ci) {
        // The whole vanilla explode step is skipped, so the creeper is neither removed nor leaves
        // any effect.
        if (LassoManager.isBound((Creeper)(Object)this)) ci.cancel();
    }
}
