/*
 * Stops shift-click from carrying a merchant trade result out of the menu while the result slot
 * refuses to be picked up.
 */
package com.soldarel.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MerchantMenu.class)
public abstract class BeadMerchantMenuMixin {
    /**
     * 结果槽不允许拿取时，shift-click 也不能把结果带出。
     */
    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void soldarel$guardShiftTake(Player player, int slot, CallbackInfoReturnable<ItemStack> cir) {
        // Slot 2 is the merchant menu's result slot. Returning EMPTY at HEAD skips the vanilla
        // quick-move, so a result the slot won't release can't leave by shift-click either.
        if (slot == 2 && !((MerchantMenu) (Object) this).getSlot(2).mayPickup(player)) {
            cir.setReturnValue(ItemStack.EMPTY);
        }
    }
}
