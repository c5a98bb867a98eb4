/*
 * After the merchant container computes its trade result, the result slot is emptied if its item
 * can't be obtained.
 */
package com.soldarel.mixin;

import com.soldarel.ItemAvailability;

import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MerchantContainer.class, priority = 900)
public abstract class AvailabilityMerchantMixin {
    /**
     * 交易结果不可获得时清空结果槽。
     */
    @Inject(method = "updateSellItem()V", at = @At("TAIL"))
    private void soldarel$filterFinalTrade(CallbackInfo ci) {
        MerchantContainer container = (MerchantContainer) (Object) this;
        // Slot 2 holds the result, while the payment slots 0 and 1 are left alone.
        if (!ItemAvailability.canObtain(container.getItem(2))) container.setItem(2, ItemStack.EMPTY);
    }
}
