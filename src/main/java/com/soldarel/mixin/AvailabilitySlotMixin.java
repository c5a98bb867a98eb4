/*
 * Adds a check at the start of every Slot's mayPickup.
 */
package com.soldarel.mixin;

import com.soldarel.AvailabilityEvents;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Slot.class)
public abstract class AvailabilitySlotMixin {
    /**
     * 结果槽里的物品不可合成时不能取出。
     */
    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void soldarel$blockUnavailableResult(Player player, CallbackInfoReturnable<Boolean> cir) {
        // When AvailabilityEvents.blockedResult flags the slot, false is returned and the vanilla
        // check is skipped. Otherwise that check runs unchanged, and the player argument is not
        // consulted here.
        if (AvailabilityEvents.blockedResult((Slot) (Object) this)) cir.setReturnValue(false);
    }
}
