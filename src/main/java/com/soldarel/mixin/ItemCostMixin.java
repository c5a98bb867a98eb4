/*
 * Widens the check of whether a payment satisfies a trade cost: the payment is first offered to
 * VillagerGingerFraud and FreshLampTrading, and either one can accept it.
 */
package com.soldarel.mixin;

import com.soldarel.content.VillagerGingerFraud;
import com.soldarel.content.lightbulb.FreshLampTrading;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Payments a trade cost also accepts: ginger disguised as emerald, and rotten flesh in a fresh lamp's light. */
@Mixin(ItemCost.class)
public abstract class ItemCostMixin {
    @Inject(method = "test", at = @At("HEAD"), cancellable = true)
    private void soldarel$acceptPayment(ItemStack payment, CallbackInfoReturnable<Boolean> cir) {
        ItemCost cost = (ItemCost) (Object) this;
        // A true answer is returned from HEAD and skips the vanilla test. When neither accepts,
        // the vanilla test still decides, so ordinary payments work as before.
        if (VillagerGingerFraud.canPayEmeraldCost(cost, payment) || FreshLampTrading.accepts(cost, payment)) {
            cir.setReturnValue(true);
        }
    }
}
