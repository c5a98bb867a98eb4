// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** A trade's slots: two payments and the result the payments buy. */
public class MerchantContainer implements Container {
    private final Merchant merchant;
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(3, ItemStack.EMPTY);
    @Nullable
    private MerchantOffer activeOffer;
    private int selectionHint;
    private int futureXp;

    public MerchantContainer(Merchant merchant) {
        this.merchant = merchant;
    }

    @Override
    public int getContainerSize() {
        return itemStacks.size();
    }

    @Override
    public boolean isEmpty() {
        return itemStacks.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return itemStacks.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = itemStacks.get(slot);
        if (slot == 2 && !stack.isEmpty()) {
            return ContainerHelper.removeItem(itemStacks, slot, stack.getCount());
        }
        ItemStack taken = ContainerHelper.removeItem(itemStacks, slot, amount);
        if (!taken.isEmpty() && slot != 2) {
            updateSellItem();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(itemStacks, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        itemStacks.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        if (slot != 2) {
            updateSellItem();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return merchant.getTradingPlayer() == player;
    }

    @Override
    public void setChanged() {
        updateSellItem();
    }

    /** Finds the offer the payments buy (the selected one first) and shows its result. */
    public void updateSellItem() {
        activeOffer = null;
        ItemStack first = itemStacks.get(0);
        ItemStack second = itemStacks.get(1);
        if (first.isEmpty()) {
            first = second;
            second = ItemStack.EMPTY;
        }
        if (first.isEmpty()) {
            setItem(2, ItemStack.EMPTY);
            futureXp = 0;
            return;
        }
        MerchantOffers offers = merchant.getOffers();
        MerchantOffer offer = offers.getRecipeFor(first, second, selectionHint);
        if (offer == null || offer.isOutOfStock()) {
            activeOffer = offer;
            offer = offers.getRecipeFor(second, first, selectionHint);
        }
        // The merchant is not told of the new result here, while the game's container ends by
        // passing it to the merchant's notifyTradeUpdated.
        if (offer != null && !offer.isOutOfStock()) {
            activeOffer = offer;
            itemStacks.set(2, offer.assemble());
            futureXp = offer.getXp();
        } else {
            itemStacks.set(2, ItemStack.EMPTY);
            futureXp = 0;
        }
    }

    @Nullable
    public MerchantOffer getActiveOffer() {
        return activeOffer;
    }

    public void setSelectionHint(int selectionHint) {
        this.selectionHint = selectionHint;
        updateSellItem();
    }

    @Override
    public void clearContent() {
        itemStacks.replaceAll(stack -> ItemStack.EMPTY);
    }

    public int getFutureXp() {
        return futureXp;
    }
}
