package com.soldarel.content.pegboard;

import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.item.trading.Merchant;

/**
 * Gives access to a Merchant and to the MerchantContainer holding its trade slots.
 */
public interface BeadMerchantAccess {
    Merchant soldarel$merchant();
    MerchantContainer soldarel$tradeSlots();
}
