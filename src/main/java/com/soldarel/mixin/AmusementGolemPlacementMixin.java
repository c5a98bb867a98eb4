/*
 * Wraps each ItemStack.useOn call in a pair of calls: AmusementSecurity.beginPlacement gets the
 * UseOnContext before the item's use logic runs, and endPlacement is called once it returns.
 */
package com.soldarel.mixin;

import com.soldarel.content.amusement.AmusementSecurity;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class AmusementGolemPlacementMixin {
    @Inject(method = "useOn", at = @At("HEAD"))
    private void soldarel$beginGolemPlacement(UseOnContext context,
            CallbackInfoReturnable<InteractionResult> callback) {
        AmusementSecurity.beginPlacement(context);
    }

    /**
     * A RETURN injection runs at each normal return of useOn, but not when useOn exits by throwing
     * an exception.
     */
    @Inject(method = "useOn", at = @At("RETURN"))
    private void soldarel$endGolemPlacement(UseOnContext context,
            CallbackInfoReturnable<InteractionResult> callback) {
        AmusementSecurity.endPlacement();
    }
}
