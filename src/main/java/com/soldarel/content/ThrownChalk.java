/*
 * Defines a chalk projectile that falls under very light gravity and leaves a dust trail on the
 * client, tinted by the colour of its display stack. On the server, each tick steers it toward the
 * nearest desk-sleeping player within 150 blocks. On an entity hit, a desk sleeper may block it
 * with desk books. Otherwise it wakes sleepers near the target, deals heavy damage to a desk
 * sleeper and light damage to anything else, cancels the knockback and reports head hits to
 * ChalkCombatManager. A block hit paints a chalk mark, and onHit discards the entity once the hit
 * handler returns.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.Comparator;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ThrownChalk extends ThrowableItemProjectile {
    /**
     * Homing range in blocks; it is squared before being compared with squared distances.
     */
    private static final double DESK_SLEEPER_TRACK_RANGE = 150.0D;
    /**
     * With the 0.82 decay and 0.18 factor in tick, this is the speed the homing blend settles at,
     * ignoring gravity.
     */
    private static final double TRACKING_SPEED = 0.91D;

    public ThrownChalk(EntityType<? extends ThrownChalk> type, Level level) {
        super(type, level);
    }

    public ThrownChalk(Level level, LivingEntity owner, ItemStack displayStack) {
        super(Soldarel.THROWN_CHALK.get(), owner, level);
        setItem(displayStack);
    }

    @Override
    protected Item getDefaultItem() {
        return Soldarel.CHALK.get();
    }

    @Override
    protected double getDefaultGravity() {
        // Very low gravity keeps the throw close to a straight line over long distances.
        return 0.004D;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so 22500 allows rendering out to 150 blocks.
        return distance <= 150.0D * 150.0D;
    }

    @Override
    public void tick() {
        super.tick();
        int color = ChalkBoxItem.colorFromDisplayStack(getItem());
        if (level().isClientSide()) {
            // Spawns a dust particle every second tick only, which halves the trail density.
            if (tickCount % 2 == 0) {
                level().addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                                ChalkBoxItem.particleBlockState(color)),
                        getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
            }
            // The client only draws particles; all steering and hit logic runs on the server.
            return;
        }

        if (level() instanceof ServerLevel serverLevel) {
            // Home in on the nearest desk-sleeping player within range
            ServerPlayer target = serverLevel.players().stream()
                    .filter(DeskSleepManager::isDeskSleeping)
                    .filter(player -> player.distanceToSqr(this) <= DESK_SLEEPER_TRACK_RANGE * DESK_SLEEPER_TRACK_RANGE)
                    .min(Comparator.comparingDouble(player -> player.distanceToSqr(this)))
                    .orElse(null);
            if (target != null) {
                Vec3 direction = target.getBoundingBox().getCenter().subtract(position());
                if (direction.lengthSqr() > 0.001D) {
                    // Keeps 82% of the old velocity and adds a push of 0.1638 toward the target's
                    // centre; a steady velocity v solves v = 0.82v + 0.1638, giving v = 0.91.
                    setDeltaMovement(getDeltaMovement().scale(0.82D).add(direction.normalize().scale(TRACKING_SPEED * 0.18D)));
                    if (tickCount % 3 == 0) {
                        serverLevel.sendParticles(ParticleTypes.ANGRY_VILLAGER,
                                getX(), getY() + 0.1D, getZ(), 1, 0.04D, 0.04D, 0.04D, 0.0D);
                    }
                }
            }
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        if (level().isClientSide()) {
            return;
        }

        Entity target = hit.getEntity();
        // This is worked out before any sleeper is woken below, so a desk sleeper woken by this
        // hit still takes the 100 damage.
        boolean deskSleeper = target instanceof ServerPlayer player && DeskSleepManager.isDeskSleeping(player);
        // When the desk books block the chalk, there is no damage, wake-up or advancement, but
        // onHit still discards the projectile.
        if (deskSleeper && target instanceof ServerPlayer sleeper && DeskSleepManager.blockChalkWithDeskBooks(sleeper, getDeltaMovement())) {
            return;
        }

        // Any desk sleeper within 2 blocks of the target wakes, and the target itself is included
        // at distance zero.
        wakeNearbyDeskSleeper(target.position());
        DamageSource source = damageSources().thrown(this, getOwner());
        // Velocity is saved before hurt and restored after it so the hit causes no knockback;
        // hurtMarked makes the server send the restored velocity to the client.
        Vec3 motionBeforeHit = target.getDeltaMovement();
        target.hurt(source, deskSleeper ? 100.0F : 2.0F);
        target.setDeltaMovement(motionBeforeHit);
        target.hurtMarked = true;
        if (target instanceof LivingEntity living && isHeadHit(living, hit.getLocation(), getY())) {
            ChalkCombatManager.headHit(living);
            level().playSound(null, target.blockPosition(), Soldarel.CHALK_HEAD_HIT_SOUND.get(), SoundSource.PLAYERS, 0.7F, 1.45F);
            if (level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.CRIT,
                        target.getX(), target.getEyeY() - 0.15D, target.getZ(),
                        6, 0.12D, 0.08D, 0.12D, 0.04D);
            }
        }

        // The advancement needs a player thrower and does not depend on the damage landing.
        if (deskSleeper && getOwner() instanceof ServerPlayer thrower) {
            Soldarel.awardAdvancement(thrower, Soldarel.NO_SLACKING_ADVANCEMENT, "hit_desk_sleeper");
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        if (level() instanceof ServerLevel serverLevel) {
            // The mark takes its colour from the same display stack that tints the flight
            // particles.
            ChalkDrawingManager.paintImpact(serverLevel, hit.getBlockPos(), hit.getDirection(), hit.getLocation(), ChalkBoxItem.colorFromDisplayStack(getItem()));
            serverLevel.playSound(null, hit.getLocation().x, hit.getLocation().y, hit.getLocation().z, SoundEvents.SAND_PLACE, SoundSource.BLOCKS, 0.85F, 1.7F);
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide()) {
            // Discarding only on the server lets the entity's removal reach clients instead of
            // having them remove it on their own.
            discard();
        }
    }

    /**
     * The 2-block radius is compared as a squared distance against the hit position.
     */
    private void wakeNearbyDeskSleeper(Vec3 hitPos) {
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.players().stream()
                    .filter(DeskSleepManager::isDeskSleeping)
                    .filter(player -> player.distanceToSqr(hitPos) <= 2.0D * 2.0D)
                    .forEach(DeskSleepManager::stopSleeping);
        }
    }

    private static boolean isHeadHit(LivingEntity target, Vec3 hitPosition, double projectileY) {
        // Anything at or above 35% of the box height counts as the head; for a 1.8-tall entity at
        // y=64, the threshold is 64.63, met by either the hit point or the chalk's own y.
        double headThreshold = target.getY() + target.getBbHeight() * 0.35D;
        return hitPosition.y >= headThreshold || projectileY >= headThreshold;
    }
}
