/*
 * Connects merchant menus to FreshLampTrading. Autofilling payment slots runs inside withMerchant
 * for the menu's trader, and arriving offers trigger a fresh sell preview. A shift-click on the
 * result slot is refused when canTake says the trade cannot be taken. Together with the container
 * and result-slot wrappers, this lets merchant-scoped code see the trader during preview, autofill
 * and trade.
 */
package com.soldarel.mixin;

import com.soldarel.content.lightbulb.FreshLampTrading;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MerchantMenu.class)
public abstract class FreshLampMerchantMenuMixin {
    @Shadow @Final private Merchant trader;
    @Shadow @Final private MerchantContainer tradeContainer;

    /** Refreshes the sell preview once new offers are set. */
    @Inject(method = "setOffers", at = @At("TAIL"))
    private void soldarel$refreshArrivingOffers(MerchantOffers offers, CallbackInfo callback) {
        // TAIL means the new offers are already stored, so the recomputed preview reflects them;
        // updateSellItem itself runs inside withMerchant through the container wrapper.
        tradeContainer.updateSellItem();
    }

    @WrapMethod(method = "moveFromInventoryToPaymentSlot")
    private void soldarel$freshAutofill(int slot, ItemCost cost, Operation<Void> original) {
        FreshLampTrading.withMerchant(trader, () -> {
            // Autofill pulls payment items from the inventory, so it gets the same merchant scope
            // as the preview.
            original.call(slot, cost);
            return null;
        });
    }

    @WrapMethod(method = "quickMoveStack")
    private ItemStack soldarel$preventStaleResult(Player player, int slot, Operation<ItemStack> original) {
        // Slot 2 is the merchant menu's result slot; returning EMPTY tells the caller that nothing
        // was moved, so the vanilla transfer never runs.
        if (slot == 2 && !FreshLampTrading.canTake(trader, tradeContainer)) return ItemStack.EMPTY;
        return original.call(player, slot);
    }
}
