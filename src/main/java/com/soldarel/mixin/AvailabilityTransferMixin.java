/*
 * Hooks the start of moveItemStackTo in every container menu.
 */
package com.soldarel.mixin;

import com.soldarel.AvailabilityEvents;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerMenu.class)
public abstract class AvailabilityTransferMixin {
    /**
     * 不可合成的结果不能被 Shift 点击移出结果槽。
     */
    @Inject(method = "moveItemStackTo", at = @At("HEAD"), cancellable = true)
    private void soldarel$blockUnavailableTransfer(ItemStack stack, int start, int end, boolean reverse,
            CallbackInfoReturnable<Boolean> cir) {
        // Returning false reports that nothing moved, so a quick move relying on this call leaves
        // the stack in place. Any other case falls through to the vanilla move.
        if (AvailabilityEvents.blockedTransfer((AbstractContainerMenu) (Object) this, stack)) cir.setReturnValue(false);
    }
}
