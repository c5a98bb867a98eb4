/*
 * A short-lived thrown projectile that shows as an amethyst shard, hurts the entity it strikes by
 * a fixed amount and then vanishes; the server discards it on any impact or once it outlives its
 * lifetime.
 */
package com.soldarel.content.energy;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** A crystal splinter flung out by a bursting energy can: a small hit, then it is gone. */
public final class EnergyShard extends ThrowableItemProjectile {
    private static final float DAMAGE = 2.0F;
    /**
     * In ticks; at 20 ticks a second, a shard that hits nothing lasts about five seconds.
     */
    private static final int LIFETIME = 100;

    public EnergyShard(EntityType<? extends EnergyShard> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.AMETHYST_SHARD;
    }

    @Override
    public void tick() {
        super.tick();
        // The test is strictly greater, so removal comes on tick 101, and only the server
        // discards.
        if (!level().isClientSide() && tickCount > LIFETIME) discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity target = result.getEntity();
        // A player's shard hitting a player follows canHarmPlayer; any other owner or target, or
        // no owner at all, is hit.
        if (getOwner() instanceof Player owner && target instanceof Player victim && !owner.canHarmPlayer(victim)) return;
        target.hurt(damageSources().thrown(this, getOwner()), DAMAGE);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // super.onHit has already routed an entity hit to onHitEntity, so the damage lands before
        // the shard is removed.
        if (!level().isClientSide()) discard();
    }
}
