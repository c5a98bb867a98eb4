/*
 * Cancels clicks on a merchant menu's result slot whenever the active offer is the bead refresh
 * action, and on the server runs BeadTradeRefresh's purchase instead of the vanilla trade. The
 * menu is cast to BeadMerchantAccess to reach its merchant and trade slots.
 */
package com.soldarel.mixin;

import com.soldarel.content.pegboard.BeadMerchantAccess;
import com.soldarel.content.pegboard.BeadTradeRefresh;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Intercepts result-slot clicks on the bead refresh offer before vanilla can apply it as a
/// normal trade; the server performs the refresh purchase instead.
@Mixin(AbstractContainerMenu.class)
public abstract class BeadRefreshClickMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void soldarel$refreshService(int slotId, int button, ClickType clickType, Player player, CallbackInfo callback) {
        // Slot 2 is the merchant result slot; menus that are not merchant menus or lack
        // BeadMerchantAccess fall through to vanilla untouched.
        if (slotId != 2 || !((Object) this instanceof MerchantMenu menu) || !(this instanceof BeadMerchantAccess access)) {
            return;
        }
        MerchantOffer offer = access.soldarel$tradeSlots().getActiveOffer();
        if (!BeadTradeRefresh.action(offer)) {
            return;
        }
        // Only left or right pickup and shift-click buy the refresh, and only on the server.
        if (player instanceof ServerPlayer server && (clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE)
                && (button == 0 || button == 1)) {
            BeadTradeRefresh.purchase(server, menu, access.soldarel$merchant(), access.soldarel$tradeSlots());
        }
        // Runs for every click on the refresh offer, on either side and of any click type, so
        // vanilla never hands out the result stack.
        callback.cancel();
    }
}
