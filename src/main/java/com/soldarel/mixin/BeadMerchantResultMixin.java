/*
 * Gives the merchant result slot its own mayPickup and shadows the slot's merchant and trade
 * container, so PegboardVillagers can judge whether the result may be taken.
 */
package com.soldarel.mixin;

import com.soldarel.content.pegboard.PegboardVillagers;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** The artwork buy-back result can only be taken at its full price (BeadMerchantMenuMixin guards shift-clicks). */
@Mixin(MerchantResultSlot.class)
public abstract class BeadMerchantResultMixin extends Slot {
    @Shadow @Final private Merchant merchant;
    @Shadow @Final private MerchantContainer slots;

    /**
     * This constructor exists only so the class can extend Slot, and the mixin never runs it.
     */
    private BeadMerchantResultMixin(Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }

    @Override
    public boolean mayPickup(Player player) {
        // canTake is asked first and short-circuits, so Slot's own check runs only when canTake
        // allows the pickup.
        return PegboardVillagers.canTake(merchant, slots) && super.mayPickup(player);
    }
}
