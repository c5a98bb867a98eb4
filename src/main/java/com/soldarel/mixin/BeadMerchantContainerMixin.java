/*
 * After vanilla recomputes the trade result, PegboardVillagers.priceOutput may adjust the output.
 * When BeadTradeRefresh.selected accepts the hinted offer, that offer is forced active and a
 * preview stack is put in the result slot. The shadowed fields are the container's own, written
 * directly.
 */
package com.soldarel.mixin;

import com.soldarel.content.pegboard.BeadTradeRefresh;
import com.soldarel.content.pegboard.PegboardVillagers;

import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MerchantContainer.class)
public abstract class BeadMerchantContainerMixin {
    @Shadow @Final private Merchant merchant;
    @Shadow private int selectionHint;
    @Shadow private MerchantOffer activeOffer;
    @Shadow private int futureXp;

    @Inject(method = "updateSellItem", at = @At("TAIL"))
    private void soldarel$priceArtwork(CallbackInfo ci) {
        PegboardVillagers.priceOutput(merchant, (MerchantContainer) (Object) this);
        MerchantContainer slots = (MerchantContainer) (Object) this;
        if (BeadTradeRefresh.selected(merchant, slots, selectionHint)) {
            // The offer is taken from selectionHint, the index that BeadTradeRefresh.selected was
            // just given.
            activeOffer = merchant.getOffers().get(selectionHint);
            // futureXp is set to zero instead of being taken from the offer.
            futureXp = 0;
            // Slot 2 is the result slot; the preview replaces whatever vanilla or priceOutput left
            // there.
            slots.setItem(2, BeadTradeRefresh.preview(slots));
        }
    }
}
