/*
 * On the server, refuses any click on a crafting result slot that holds the coupon item until
 * DrinkEndorsement.hasDied reports that the player has died. Cancelling at the head of
 * AbstractContainerMenu.clicked stops the whole click, so the coupon cannot be taken,
 * shift-clicked or swapped out. Client-side clicks are left alone.
 */
package com.soldarel.mixin;

import com.soldarel.content.drinkalias.DrinkEndorsement;
import com.soldarel.content.drinkalias.DrinkEndorsementContent;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ResultSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class DrinkCouponClickMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void soldarel$deathGate(int index, int button, ClickType type, Player player, CallbackInfo ci) {
        AbstractContainerMenu m = (AbstractContainerMenu) (Object) this;
        // Clicks outside the window arrive with an index such as -999, so the range is checked
        // before getSlot is called.
        if (player.level().isClientSide || index < 0 || index >= m.slots.size()) return;
        if (m.getSlot(index) instanceof ResultSlot
                && m.getSlot(index).getItem().is(DrinkEndorsementContent.COUPON.get())
                && !DrinkEndorsement.hasDied(player)) ci.cancel();
    }
}
