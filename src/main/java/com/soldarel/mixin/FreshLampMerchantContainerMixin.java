/*
 * Runs MerchantContainer.updateSellItem inside FreshLampTrading.withMerchant for this container's
 * merchant, so code reached while the sell preview is computed can tell which merchant it belongs
 * to.
 */
package com.soldarel.mixin;

import com.soldarel.content.lightbulb.FreshLampTrading;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(MerchantContainer.class)
public abstract class FreshLampMerchantContainerMixin {
    @Shadow @Final private Merchant merchant;

    @WrapMethod(method = "updateSellItem")
    private void soldarel$freshPreview(Operation<Void> original) {
        // withMerchant takes a callback that returns a value, so the void original is adapted by
        // returning null.
        FreshLampTrading.withMerchant(merchant, () -> {
            original.call();
            return null;
        });
    }
}
