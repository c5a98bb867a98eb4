// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    private int despawnDelay;
    @Nullable
    private BlockPos wanderTarget;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    /**
     * Empty here; the game's trader drops experience when the offer rewards it.
     */
    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
    }

    /**
     * Empty, so no offers are made; the game fills them from its trade tables.
     */
    @Override
    protected void updateTrades() {
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    public void setWanderTarget(@Nullable BlockPos target) {
        this.wanderTarget = target;
    }

    public void setDespawnDelay(int delay) {
        this.despawnDelay = delay;
    }
}
