/*
 * An item entity that holds a mooncake once bound and glows. It ignores the usual item age timer
 * and is instead removed on the server once game time reaches its expiry tick. belongsTo lets
 * other code confirm that a drop is alive, unexpired and tied to a given boss and round. Boss,
 * round and expiry persist in NBT, and the glow and unlimited lifetime are applied again on load.
 */
package com.soldarel.content.jaderabbit;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Glowing mooncake pickup bound to a boss and round, discarded once it expires. */
public final class MooncakeDrop extends ItemEntity {
    private UUID boss;
    private UUID round;
    private long expires;

    /**
     * Pickup is delayed 10 ticks after creation.
     */
    public MooncakeDrop(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        setUnlimitedLifetime();
        setGlowingTag(true);
        setPickUpDelay(10);
    }

    /**
     * expires is an absolute game time. An unbound drop keeps expires at 0 and is discarded on its
     * first server tick.
     */
    public void bind(UUID boss, UUID round, long expires) {
        this.boss = boss;
        this.round = round;
        this.expires = expires;
        setItem(new ItemStack(JadeRabbitContent.MOONCAKE.get()));
    }

    /**
     * False once the drop is discarded, expired or unbound, or when either id differs.
     */
    public boolean belongsTo(UUID boss, UUID round) {
        return isAlive() && this.boss != null && this.boss.equals(boss)
                && this.round != null && this.round.equals(round)
                && level().getGameTime() < expires;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && (expires <= 0 || level().getGameTime() >= expires)) discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (boss != null) tag.putUUID("JadeBoss", boss);
        if (round != null) tag.putUUID("JadeRound", round);
        tag.putLong("JadeExpires", expires);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        boss = tag.hasUUID("JadeBoss") ? tag.getUUID("JadeBoss") : null;
        round = tag.hasUUID("JadeRound") ? tag.getUUID("JadeRound") : null;
        expires = tag.getLong("JadeExpires");
        setUnlimitedLifetime();
        setGlowingTag(true);
    }
}
