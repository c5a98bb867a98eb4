/*
 * Before each frame is drawn, compares the menu's offer list with the one seen on the previous
 * frame. When the list object was replaced, the old selection was the refresh action, and the new
 * list ends with a refresh action, the selection jumps to that last entry. The screen, its scroll
 * offset and the menu's selection hint are updated together. The remembered list is refreshed at
 * the end of every render.
 */
package com.soldarel.mixin;

import com.soldarel.content.pegboard.BeadTradeRefresh;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Keeps the refresh offer selected after the server swaps the offer list, if it was the
/// selected offer before the swap.
@Mixin(MerchantScreen.class)
public abstract class BeadRefreshScreenMixin extends AbstractContainerScreen<MerchantMenu> {
    @Shadow private int shopItem;
    @Shadow int scrollOff;
    @Unique private MerchantOffers soldarel$previousOffers;

    private BeadRefreshScreenMixin(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void soldarel$keepRefreshSelection(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        MerchantOffers offers = getMenu().getOffers();
        MerchantOffers previous = soldarel$previousOffers;
        // The identity comparison notices a replaced list, not edited contents; the bounds check
        // keeps shopItem valid against the old list.
        if (previous != null && previous != offers && shopItem >= 0 && shopItem < previous.size()
                && BeadTradeRefresh.action(previous.get(shopItem)) && !offers.isEmpty()
                && BeadTradeRefresh.action(offers.getLast())) {
            shopItem = offers.size() - 1;
            // Scrolls so the last offer is within the final seven rows: 10 offers give scrollOff
            // 3, showing entries 3 to 9, and 4 offers give 0.
            scrollOff = Math.max(0, offers.size() - 7);
            // Passes the new index to the menu as well, so the menu and the screen agree on the
            // selected offer.
            getMenu().setSelectionHint(shopItem);
        }
        // Stored on every frame, so a swap is detected only on the first frame after it.
        soldarel$previousOffers = offers;
    }
}
