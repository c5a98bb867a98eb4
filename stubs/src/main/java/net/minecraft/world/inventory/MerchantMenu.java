// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** Trading with a merchant: slots 0 and 1 take the payments, slot 2 shows the result, then the player's slots. */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final MerchantContainer tradeContainer;
    private int merchantLevel;
    private boolean showProgressBar;

    public MerchantMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new ClientMerchant(playerInventory.player));
    }

    public MerchantMenu(int containerId, Inventory playerInventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(playerInventory.player, trader, tradeContainer, 2, 220, 37));
        addPlayerSlots(playerInventory, 108, 84);
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public boolean showProgressBar() {
        return showProgressBar;
    }

    @Override
    public void slotsChanged(Container container) {
        tradeContainer.updateSellItem();
        super.slotsChanged(container);
    }

    public void setSelectionHint(int selectionHint) {
        tradeContainer.setSelectionHint(selectionHint);
    }

    @Override
    public boolean stillValid(Player player) {
        return trader.getTradingPlayer() == player;
    }

    public int getTraderLevel() {
        return merchantLevel;
    }

    public void setMerchantLevel(int merchantLevel) {
        this.merchantLevel = merchantLevel;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return index < 3 ? moveSlotTo(player, index, 3, slots.size(), index == 2) : moveSlotTo(player, index, 0, 2, false);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        // The payments go back on either side here. The game's menu returns them only when the
        // merchant is not client-side, and drops them if the player is dead or disconnected.
        for (int i = 0; i < 2; i++) {
            ItemStack payment = tradeContainer.removeItemNoUpdate(i);
            if (!payment.isEmpty() && !player.getInventory().add(payment)) {
                player.drop(payment, false);
            }
        }
    }

    public void setOffers(MerchantOffers offers) {
        if (trader instanceof ClientMerchant client) {
            client.offers = offers;
        }
    }

    public MerchantOffers getOffers() {
        return trader.getOffers();
    }

    /** The client's stand-in for the merchant it trades with: the offers the server sent. */
    private static final class ClientMerchant implements Merchant {
        private final Player source;
        private MerchantOffers offers = new MerchantOffers();

        ClientMerchant(Player source) {
            this.source = source;
        }

        @Override
        public void setTradingPlayer(@Nullable Player player) {
        }

        @Override
        public Player getTradingPlayer() {
            return source;
        }

        @Override
        public MerchantOffers getOffers() {
            return offers;
        }

        @Override
        public void notifyTrade(MerchantOffer offer) {
            offer.increaseUses();
        }

        @Override
        public boolean isClientSide() {
            return source.level().isClientSide;
        }
    }
}
