/*
 * A merchant menu for RingTrader that adds gates on top of vanilla trading. It replaces the result
 * slot with one whose pickup also needs canTake, refuses a shift-click of the result when the
 * inventory lacks room, and closes once the table's trading closes or the player is more than 8
 * blocks away.
 */
package com.soldarel.content.ringtoss;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

public final class RingMerchantMenu extends MerchantMenu {
    private final RingTrader ringTrader;

    public RingMerchantMenu(int id, Inventory inventory, RingTrader trader) {
        super(id, inventory, trader);
        ringTrader = trader;
        // Slot 0's container is the merchant container shared by the payment and result slots.
        MerchantContainer container = (MerchantContainer) getSlot(0).container;
        // Replace the result slot so a trade can only be taken when canTake allows it
        MerchantResultSlot result = new MerchantResultSlot(inventory.player, trader, container, 2, 220, 37) {
            @Override
            public boolean mayPickup(Player player) {
                return super.mayPickup(player) && canTake(trader, (MerchantContainer) container, player);
            }
        };
        ((Slot) result).index = 2;
        slots.set(2, result);
    }

    /**
     * Allows taking only when this player is the trader's current customer, the trader has a
     * table, the player is within 8 blocks (64 squared), and the offer is an available RingOffer.
     * The payments must satisfy the offer in either slot order, and the shown result must exactly
     * match the offer's result.
     */
    public static boolean canTake(RingTrader trader, MerchantContainer container, Player player) {
        MerchantOffer offer = container.getActiveOffer();
        return !player.isSpectator() && trader.getTradingPlayer() == player && trader.table() != null
                && trader.distanceToSqr(player) <= 64.0D
                && offer instanceof RingOffer ring && ring.available() && !container.getItem(2).isEmpty()
                && (offer.satisfiedBy(container.getItem(0), container.getItem(1))
                || offer.satisfiedBy(container.getItem(1), container.getItem(0)))
                && ItemStack.matches(container.getItem(2), offer.getResult());
    }

    /**
     * Estimates room in the 36 main slots: an empty slot counts as a full stack and a matching
     * slot counts its free space. For example, 10 items with a 60-of-64 slot leave 6, and the next
     * empty slot makes it fit.
     */
    private boolean fits(Player player, ItemStack stack) {
        int remaining = stack.getCount();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack existing = player.getInventory().getItem(slot);
            if (existing.isEmpty()) remaining -= stack.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                remaining -= Math.max(0, existing.getMaxStackSize() - existing.getCount());
            }
            if (remaining <= 0) return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        // A shift-click on the result returns nothing unless pickup is allowed and the whole
        // result fits.
        if (index == 2 && (!getSlot(2).mayPickup(player) || !fits(player, getSlot(2).getItem()))) {
            return ItemStack.EMPTY;
        }
        return super.quickMoveStack(player, index);
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only while the table exists, its trading is open, and the player is
        // within 8 blocks.
        return super.stillValid(player) && ringTrader.table() != null && ringTrader.table().isTradingOpen()
                && ringTrader.distanceToSqr(player) <= 64.0D;
    }
}
