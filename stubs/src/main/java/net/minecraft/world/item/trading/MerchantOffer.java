// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private boolean rewardExp = true;
    /**
     * Only resetSpecialPriceDiff and copy change specialPriceDiff, and nothing changes demand
     * after construction; vanilla also has addToSpecialPriceDiff, setSpecialPriceDiff and
     * updateDemand, so in this stub getCostA can move away from the base count only through the
     * demand passed to the constructor.
     */
    private int specialPriceDiff;
    private int demand;
    private final float priceMultiplier;
    private final int xp;

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, costB, result, 0, maxUses, xp, priceMultiplier, 0);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
            float priceMultiplier, int demand) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
    }

    public ItemStack getBaseCostA() {
        return baseCostA.itemStack();
    }

    /** The first payment with demand and special price applied, between 1 and the item's stack size. */
    public ItemStack getCostA() {
        int count = baseCostA.count();
        int demandDiff = Math.max(0, Mth.floor(count * demand * priceMultiplier));
        return baseCostA.itemStack().copyWithCount(Mth.clamp(count + demandDiff + specialPriceDiff, 1, baseCostA.itemStack().getMaxStackSize()));
    }

    public ItemStack getCostB() {
        return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    public ItemCost getItemCostA() {
        return baseCostA;
    }

    public Optional<ItemCost> getItemCostB() {
        return costB;
    }

    public ItemStack getResult() {
        return result;
    }

    public void resetUses() {
        uses = 0;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void increaseUses() {
        uses++;
    }

    public void resetSpecialPriceDiff() {
        specialPriceDiff = 0;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public int getXp() {
        return xp;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public void setToOutOfStock() {
        uses = maxUses;
    }

    public boolean shouldRewardExp() {
        return rewardExp;
    }

    public ItemStack assemble() {
        return result.copy();
    }

    public boolean satisfiedBy(ItemStack paymentA, ItemStack paymentB) {
        if (!baseCostA.test(paymentA) || paymentA.getCount() < getCostA().getCount()) {
            return false;
        }
        return costB.isEmpty() ? paymentB.isEmpty() : costB.get().test(paymentB) && paymentB.getCount() >= costB.get().count();
    }

    /** Takes the payments from the stacks if they satisfy the offer. */
    public boolean take(ItemStack paymentA, ItemStack paymentB) {
        if (!satisfiedBy(paymentA, paymentB)) {
            return false;
        }
        paymentA.shrink(getCostA().getCount());
        if (!getCostB().isEmpty()) {
            paymentB.shrink(getCostB().getCount());
        }
        return true;
    }

    public MerchantOffer copy() {
        MerchantOffer copy = new MerchantOffer(baseCostA, costB, result.copy(), uses, maxUses, xp, priceMultiplier, demand);
        copy.specialPriceDiff = specialPriceDiff;
        copy.rewardExp = rewardExp;
        return copy;
    }
}
