/*
 * Defines the thrown energy can, a projectile that carries the crystal or fiery can as its item
 * and explodes on impact. On the server a hit damages and knocks back nearby living entities, with
 * extra damage and burning for the fiery can. It then sprays 16 energy shards in a ring, plays
 * effects and removes itself. Cans that never hit are removed after a minute.
 */
package com.soldarel.content.energy;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ThrownEnergyCan extends ThrowableItemProjectile {
    public ThrownEnergyCan(EntityType<? extends ThrownEnergyCan> type, Level level) {
        // The raw cast lets the entity-type constructor pass its narrower type to the superclass.
        super((EntityType) type, level);
    }

    public ThrownEnergyCan(Level level, LivingEntity owner, ItemStack stack) {
        super(EnergyContent.THROWN_CAN.get(), owner, level);
        // The stored stack decides later whether the impact counts as fiery.
        setItem(stack);
    }

    @Override
    protected Item getDefaultItem() {
        return EnergyContent.CRYSTAL.get();
    }

    @Override
    public void tick() {
        super.tick();
        // At 20 ticks per second, 1200 ticks means the can despawns after 60 seconds in flight.
        if (!level().isClientSide() && tickCount > 20 * 60) discard();
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Explosion logic runs only on the server, only once and only for a real block or entity
        // hit.
        if (!(level() instanceof ServerLevel level) || isRemoved() || result.getType() == HitResult.Type.MISS) return;
        Vec3 center = result.getLocation();
        boolean fire = getItem().is(EnergyContent.FIRE.get());
        // Inflating a point by 2.5 on every side gives a 5-block cube around the impact.
        AABB area = new AABB(center, center).inflate(2.5D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, e -> e.isAlive() && !e.isSpectator())) {
            // Players the thrower may not harm are skipped; knockback and fire follow only when
            // the damage actually lands.
            if (!(getOwner() instanceof Player owner && target instanceof Player victim && !owner.canHarmPlayer(victim))
                    && target.hurt(damageSources().explosion(this, getOwner()), fire ? 8.0F : 5.0F)) {
                // Knockback is horizontal, away from the impact point; a target exactly at the
                // centre gets only the upward push.
                Vec3 knock = target.position().subtract(center).multiply(1, 0, 1);
                if (knock.lengthSqr() > 1.0E-6D) knock = knock.normalize();
                target.push(knock.x * 0.9D, 0.65D, knock.z * 0.9D);
                // Marks the target's velocity as changed so the push reaches the client.
                target.hurtMarked = true;
                if (fire) target.igniteForSeconds(5.0F);
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 5, 1.0D, 0.5D, 1.0D, 0.0D);
        for (int i = 0; i < 16; i++) {
            EnergyShard shard = new EnergyShard(EnergyContent.SHARD.get(), level);
            shard.setOwner(getOwner());
            shard.setPos(center.x, center.y + 0.18D, center.z);
            // Angles are spaced 22.5 degrees apart, plus up to 0.12 radians of random offset, with
            // an upward component between 0.2 and 0.65.
            double angle = (Math.PI * 2.0D * i / 16.0D) + level.random.nextDouble() * 0.12D;
            shard.shoot(Math.cos(angle), 0.2D + level.random.nextDouble() * 0.45D, Math.sin(angle), 0.8F, 3.0F);
            level.addFreshEntity(shard);
        }
        if (fire) level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, 60, 1.5D, 0.6D, 1.5D, 0.08D);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 1.15F);
        // Discarding here keeps the can from exploding again.
        discard();
    }
}
