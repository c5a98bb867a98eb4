// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);
    private int villagerXp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.FOLLOW_RANGE, 48.0);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    /** Whether it has enough food to make a baby; villagers' food is not kept by the stand-in. */
    public boolean canBreed() {
        return false;
    }

    @Override
    public int getVillagerXp() {
        return villagerXp;
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        // Only the XP total grows in this stub; Minecraft also levels the villager up and spawns
        // experience orbs.
        villagerXp += offer.getXp();
    }

    /**
     * Adds no offers in this stub, so getOffers stays empty, unlike Minecraft, which adds trades
     * for the profession and level.
     */
    @Override
    protected void updateTrades() {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("VillagerData", villagerData.save());
        tag.putInt("Xp", villagerXp);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("VillagerData", 10)) {
            villagerData = VillagerData.load(tag.getCompound("VillagerData"));
        }
        villagerXp = tag.getInt("Xp");
    }
}
