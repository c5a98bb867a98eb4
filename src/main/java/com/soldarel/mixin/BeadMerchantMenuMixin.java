/*
 * Gives MerchantMenu the BeadMerchantAccess getters for its trader and trade container, so callers
 * can reach both by casting the menu. It also stops shift-click from taking the trade result when
 * that slot refuses pickup.
 */
package com.soldarel.mixin;

import com.soldarel.content.pegboard.BeadMerchantAccess;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MerchantMenu.class)
public abstract class BeadMerchantMenuMixin implements BeadMerchantAccess {
    @Shadow @Final private Merchant trader;
    @Shadow @Final private MerchantContainer tradeContainer;

    @Override
    public Merchant soldarel$merchant() {
        return trader;
    }

    @Override
    public MerchantContainer soldarel$tradeSlots() {
        return tradeContainer;
    }

    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void soldarel$guardShiftTake(Player player, int index,
            CallbackInfoReturnable<ItemStack> callback) {
        // Index 2 is the result slot. Returning EMPTY before vanilla runs means nothing moves and
        // the repeated shift-click transfer stops. A slot that allows pickup goes through the
        // vanilla path as usual.
        if (index == 2 && !((MerchantMenu) (Object) this).getSlot(2).mayPickup(player)) {
            callback.setReturnValue(ItemStack.EMPTY);
        }
    }
}
