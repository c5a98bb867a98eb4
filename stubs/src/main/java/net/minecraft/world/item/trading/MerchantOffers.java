// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    /** The offer at the index if the payments satisfy it, else the first one they do. */
    @Nullable
    public MerchantOffer getRecipeFor(ItemStack paymentA, ItemStack paymentB, int index) {
        if (index > 0 && index < size()) {
            MerchantOffer offer = get(index);
            return offer.satisfiedBy(paymentA, paymentB) ? offer : null;
        }
        for (MerchantOffer offer : this) {
            if (offer.satisfiedBy(paymentA, paymentB)) {
                return offer;
            }
        }
        return null;
    }

    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        forEach(offer -> copy.add(offer.copy()));
        return copy;
    }
}
