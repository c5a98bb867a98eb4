/*
 * Runs MerchantResultSlot.onTake within FreshLampTrading.withMerchant for the slot's merchant, so
 * code reached while a trade completes, such as paying the cost and notifying the merchant, can
 * see that merchant. The void original is adapted to the callback by returning null.
 */
package com.soldarel.mixin;

import com.soldarel.content.lightbulb.FreshLampTrading;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(MerchantResultSlot.class)
public abstract class FreshLampMerchantResultMixin {
    @Shadow @Final private Merchant merchant;

    @WrapMethod(method = "onTake")
    private void soldarel$consumeRealFlesh(Player player, ItemStack result, Operation<Void> original) {
        FreshLampTrading.withMerchant(merchant, () -> {
            original.call(player, result);
            return null;
        });
    }
}
