/*
 * Sells a ring-toss prize for emeralds through the vanilla merchant trade flow. Rows of zero or
 * more draw on the trader's table through canSell and sell, while negative rows are default trades
 * that only record revenue. Uses are unlimited and the offer gives no experience, so stock depends
 * only on isOutOfStock, which reruns the availability checks each time. The result stack carries
 * the row and table id in its custom data.
 */
package com.soldarel.content.ringtoss;

import com.soldarel.ItemAvailability;
import com.soldarel.content.amusement.ParkData;
import com.soldarel.content.snackcart.SnackCartBlockEntity;

import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Rows below zero mark default trades that draw on no table stock.
 */
public final class RingOffer extends MerchantOffer {
    private final RingTrader trader;
    private final int row;
    private final int price;
    private final int quantity;
    private final ItemStack template;
    private final String parkName;

    public RingOffer(RingTrader trader, int row, int price, ItemStack result, int quantity) {
        // Max uses is Integer.MAX_VALUE so the vanilla use counter never runs out, and the price
        // multiplier of zero keeps the emerald cost fixed at price.
        super(new ItemCost(Items.EMERALD, price), marked(trader, row, result, quantity),
                Integer.MAX_VALUE, 0, 0.0F);
        this.trader = trader;
        this.row = row;
        this.price = price;
        this.quantity = quantity;
        // A single-item copy serves as the key for table stock checks and for the origin lookup in
        // available.
        template = result.copyWithCount(1);
        // The park name is captured once here so that available can later detect that the table's
        // park name has changed.
        parkName = origin(trader, result);
    }

    @Override
    public boolean shouldRewardExp() {
        // Only default rows can reward experience, and only when the superclass also allows it.
        return row < 0 && super.shouldRewardExp();
    }

    private static ItemStack marked(RingTrader trader, int row, ItemStack result, int quantity) {
        ItemStack prize = RingData.stamp(result.copyWithCount(quantity), trader.tableId());
        if (RingContent.isRing(result)) prize = RingData.withParkName(prize, origin(trader, result));
        // The existing custom data is copied and then written back with the two extra keys, so
        // tags added by stamp and withParkName are kept.
        CompoundTag tag = prize.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt("RingOffer", row);
        tag.putUUID("RingTable", trader.tableId());
        prize.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return prize;
    }

    private static String origin(RingTrader trader, ItemStack result) {
        // This is null for anything that is not a ring, and always null off the server.
        // Objects.equals in available therefore treats two nulls as a match.
        return RingContent.isRing(result) && trader.level() instanceof ServerLevel level
                ? ParkData.get(level).parkName(trader.tableId()) : null;
    }

    /** Re-checked on every call against the trader's and table's current state. */
    public boolean available() {
        RingTableBlockEntity table = trader.table();
        if (table == null || !trader.isAlive() || !table.isTradingOpen()) return false;
        if (!ItemAvailability.canObtain(template)) return false;
        // Suppose a ring was offered while the park was named "A" and its table is now under "B".
        // The names no longer match and the offer closes.
        if (!Objects.equals(parkName, origin(trader, template))) return false;
        if (row < 0) {
            // Snack carts decide each default row on their own, while other tables use one switch
            // for every default trade.
            return table instanceof SnackCartBlockEntity cart
                    ? cart.defaultOfferAvailable(row, template) : table.allowDefaultTrades();
        }
        return table.canSell(row, price, quantity, template);
    }

    @Override
    public boolean isOutOfStock() {
        return !available();
    }

    @Override
    public boolean satisfiedBy(ItemStack payment, ItemStack second) {
        // With a price of 5, a stack of 7 emeralds passes this check, but a stack of 7 emeralds
        // with any item in the second slot does not.
        return payment.is(Items.EMERALD) && second.isEmpty() && payment.getCount() >= price
                && available();
    }

    /** Completes the sale; false leaves the customer's emeralds untouched. */
    public boolean take(ItemStack payment, ItemStack second) {
        if (!satisfiedBy(payment, second)) return false;
        RingTableBlockEntity table = trader.table();
        if (table == null) return false;
        // The stock sale runs before payment.shrink, so when sell fails the emeralds stay
        // untouched.
        if (row >= 0) {
            if (!table.sell(row, price, quantity, template)) return false;
        } else {
            table.recordRevenue(price);
        }
        payment.shrink(price);
        return true;
    }
}
