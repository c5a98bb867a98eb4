/*
 * Puts a living entity into a charged spin whose whole state lives in its persistent NBT data,
 * then drives that state forward one tick at a time. charge starts or tops up the spin from a
 * player's hit, storing power, a horizontal launch direction and a spin direction. afterLivingTick
 * must run once per entity tick: it counts down a 20-tick frozen spin, then launches the entity
 * and counts down a release phase. During the release the entity hurts itself on walls and strikes
 * each nearby living entity at most once. Clients are told when the spin starts and ends, and
 * clear wipes every key once the release is over.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.network.SoldarelNetwork;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TopificationManager {
    /**
     * Each key lives in the entity's own persistent data, so every entity carries its own state
     * across ticks; clear removes exactly this set of keys.
     */
    private static final String TICKS = "SoldarelTopificationTicks";
    private static final String POWER = "SoldarelTopificationPower";
    private static final String DIR_X = "SoldarelTopificationDirX";
    private static final String DIR_Z = "SoldarelTopificationDirZ";
    private static final String RELEASE = "SoldarelTopificationRelease";
    private static final String HIT = "SoldarelTopificationHit";
    private static final String SPIN = "SoldarelTopificationSpin";
    private static final String SPIN_DIRECTION = "SoldarelTopificationSpinDirection";
    private static final String COLLISION_COOLDOWN = "SoldarelTopificationCollisionCooldown";
    /**
     * Scratch set used only inside hurtEntitiesDuringRelease; it is emptied and refilled from the
     * HIT array on each call, so it carries nothing between calls.
     */
    private static final Set<Integer> RELEASE_HIT = new HashSet<>();

    private TopificationManager() {
    }

    /**
     * Repeated charges stack: each call adds 0.35 + 0.75 × strength to the stored power, clamped
     * to [0, maxEnergy], so strength 1.0 from nothing gives 1.1 and a second identical hit gives
     * 2.2. The spin timer is reset to 20 ticks, so charging during a spin extends it.
     */
    public static void charge(LivingEntity target, Player player, float strength) {
        Vec3 look = new Vec3(player.getLookAngle().x, 0.0D, player.getLookAngle().z);
        // A player looking almost straight up or down has no usable horizontal direction, so the
        // call changes nothing.
        if (look.lengthSqr() <= 0.001D) {
            return;
        }

        CompoundTag data = target.getPersistentData();
        float maxEnergy = (float) SoldarelConfig.COMMON.copperBeltTopMaxEnergy.get().doubleValue();
        float power = Mth.clamp(data.getFloat(POWER) + 0.35F + strength * 0.75F, 0.0F, maxEnergy);
        data.putInt(TICKS, 20);
        data.putFloat(POWER, power);
        data.putDouble(DIR_X, look.normalize().x);
        data.putDouble(DIR_Z, look.normalize().z);
        data.putInt(RELEASE, 0);
        data.putIntArray(HIT, new int[0]);
        // An existing angle is kept so a re-charge continues the rotation; the first charge starts
        // from the target's current yaw.
        if (!data.contains(SPIN)) {
            data.putFloat(SPIN, target.getYRot());
        }
        Vec3 fromPlayer = target.position().subtract(player.position());
        // The 2D cross product of the look vector and the player-to-target offset tells which side
        // of the look line the target stands on. For a look of (0, 1) and a target one block to
        // +x, side = 0·0 − 1·1 = −1, so the spin direction is −1.
        double side = look.x * fromPlayer.z - look.z * fromPlayer.x;
        int spinDirection = side >= 0.0D ? 1 : -1;
        data.putInt(SPIN_DIRECTION, spinDirection);
        SoldarelNetwork.syncTopification(target, true, power, spinDirection);
        // Only horizontal motion is zeroed, so the target still falls or jumps normally while
        // held.
        target.setDeltaMovement(0.0D, target.getDeltaMovement().y, 0.0D);
        if (target instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }

        // Pitch rises linearly from 1.0 at zero power to 2.15 at full power; Math.max keeps the
        // divisor at least 0.1 if maxEnergy is set near zero.
        float pitch = 1.0F + Mth.clamp(power / Math.max(0.1F, maxEnergy), 0.0F, 1.0F) * 1.15F;
        LeatherWhipItem.playWhipSound(target.level(), target.getX(), target.getY(), target.getZ(), 0.75F, pitch);
        if (power >= maxEnergy - 0.001F) {
            target.level().playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.75F, 1.75F);
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false, true));
            if (target.level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.ENCHANTED_HIT, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 18, target.getBbWidth() * 0.45D, target.getBbHeight() * 0.35D, target.getBbWidth() * 0.45D, 0.08D);
                serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 8, target.getBbWidth() * 0.35D, target.getBbHeight() * 0.25D, target.getBbWidth() * 0.35D, 0.04D);
            }
        }
    }

    /**
     * A missing key reads as 0, so entities that were never charged leave at the early return. The
     * spin phase returns right after calling release, so release-phase work starts on the
     * following tick.
     */
    public static void afterLivingTick(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        int ticks = data.getInt(TICKS);
        int release = data.getInt(RELEASE);
        if (ticks <= 0 && release <= 0) {
            return;
        }

        if (ticks > 0) {
            data.putInt(TICKS, ticks - 1);
            Vec3 movement = entity.getDeltaMovement();
            entity.setDeltaMovement(0.0D, movement.y, 0.0D);
            stopAndSpin(entity, data);
            // On the call where TICKS goes from 1 to 0, the entity is launched.
            if (ticks - 1 <= 0) {
                release(entity, data);
            }
            return;
        }

        data.putInt(RELEASE, release - 1);
        hurtSelfOnWallCollision(entity, data);
        hurtEntitiesDuringRelease(entity, data);
        // On the last release tick the client is told the spin is over and every key is removed,
        // which makes later calls return early.
        if (release - 1 <= 0) {
            SoldarelNetwork.syncTopification(entity, false, 0.0F, 1);
            clear(data);
        }
    }

    /**
     * Each tick adds power × 22 degrees of yaw in the stored direction, with power floored at 0.2
     * so a weak top still turns 4.4° per tick; power 2.2 gives 48.4° per tick. The
     * previous-rotation fields are set to the same angle, so no interpolation runs between the old
     * and new rotation.
     */
    private static void stopAndSpin(LivingEntity entity, CompoundTag data) {
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }

        float power = Math.max(0.2F, data.getFloat(POWER));
        // A missing or zero direction counts as +1.
        int direction = data.getInt(SPIN_DIRECTION) < 0 ? -1 : 1;
        float spin = Mth.wrapDegrees(data.getFloat(SPIN) + power * 22.0F * direction);
        data.putFloat(SPIN, spin);
        entity.setYRot(spin);
        entity.setYHeadRot(spin);
        entity.yBodyRot = spin;
        entity.yBodyRotO = spin;
        entity.yHeadRotO = spin;
        entity.hasImpulse = true;
    }

    private static void release(LivingEntity entity, CompoundTag data) {
        float power = data.getFloat(POWER);
        Vec3 direction = new Vec3(data.getDouble(DIR_X), 0.0D, data.getDouble(DIR_Z));
        // If the top is too weak or has no direction, the spin ends with no launch.
        if (power <= 0.05F || direction.lengthSqr() <= 0.001D) {
            SoldarelNetwork.syncTopification(entity, false, 0.0F, 1);
            clear(data);
            return;
        }

        SoldarelNetwork.syncTopification(entity, false, 0.0F, 1);
        // The launch speed is 0.55 + 0.22 × power, plus a 0.10 upward lift; power 2.2 gives about
        // 1.03 blocks per tick. hurtMarked makes the server send the new velocity to clients.
        entity.setDeltaMovement(direction.normalize().scale(0.55D + power * 0.22D).add(0.0D, 0.10D, 0.0D));
        entity.hurtMarked = true;
        // The release length is 18 + floor(4 × power) ticks, so power 2.2 gives 26 ticks.
        data.putInt(RELEASE, 18 + Mth.floor(power * 4.0F));
        // Emptying the hit list lets each entity be struck once per launch.
        data.putIntArray(HIT, new int[0]);
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.NEUTRAL, 0.75F, 1.45F);
    }

    /**
     * While the cooldown runs, the method only counts it down and skips the wall check. A hit
     * costs 1 + 0.85 × power of health and starts an 8-tick cooldown, so one wall contact is not
     * punished every tick.
     */
    private static void hurtSelfOnWallCollision(LivingEntity carrier, CompoundTag data) {
        int cooldown = data.getInt(COLLISION_COOLDOWN);
        if (cooldown > 0) {
            data.putInt(COLLISION_COOLDOWN, cooldown - 1);
            return;
        }
        if (!carrier.horizontalCollision) {
            return;
        }

        float power = data.getFloat(POWER);
        carrier.hurt(carrier.damageSources().source(Soldarel.TOP_CRASH_DAMAGE, carrier), 1.0F + power * 0.85F);
        // The horizontal speed is reversed and cut to a quarter, which bounces the entity off the
        // wall; vertical speed is kept at 40%.
        carrier.setDeltaMovement(carrier.getDeltaMovement().multiply(-0.25D, 0.40D, -0.25D));
        carrier.hurtMarked = true;
        data.putInt(COLLISION_COOLDOWN, 8);
        carrier.level().playSound(null, carrier.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.45F, 1.80F);
    }

    /**
     * Each new victim within 0.30 blocks takes 1 + 1.5 × power, doubled when it is the same entity
     * type as the carrier. The carrier takes 0.5 + 0.45 × power of recoil per victim: at power 2,
     * a victim takes 4 (8 if same type) and the carrier 1.4.
     */
    private static void hurtEntitiesDuringRelease(LivingEntity carrier, CompoundTag data) {
        RELEASE_HIT.clear();
        for (int id : data.getIntArray(HIT)) {
            RELEASE_HIT.add(id);
        }

        float power = data.getFloat(POWER);
        Level level = carrier.level();
        List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, carrier.getBoundingBox().inflate(0.30D),
                candidate -> candidate != carrier
                        && candidate.isAlive()
                        && !candidate.isSpectator()
                        && !RELEASE_HIT.contains(candidate.getId()));

        for (LivingEntity living : entities) {
            RELEASE_HIT.add(living.getId());
            float damage = 1.0F + power * 1.5F;
            if (living.getType() == carrier.getType()) {
                damage *= 2.0F;
            }
            living.hurt(carrier.damageSources().source(Soldarel.TOP_CRASH_DAMAGE, carrier), damage);
            carrier.hurt(carrier.damageSources().source(Soldarel.TOP_CRASH_DAMAGE, carrier), 0.5F + power * 0.45F);
            Vec3 push = living.position().subtract(carrier.position());
            // The push is skipped when both positions coincide, because normalizing a zero vector
            // has no direction.
            if (push.lengthSqr() > 0.001D) {
                push = new Vec3(push.x, 0.0D, push.z).normalize();
                living.push(push.x * 0.45D, 0.10D, push.z * 0.45D);
                living.hurtMarked = true;
            }
        }

        // The updated id list is written back so later ticks of this release skip these victims.
        int[] hitIds = RELEASE_HIT.stream().mapToInt(Integer::intValue).toArray();
        data.putIntArray(HIT, hitIds);
    }

    private static void clear(CompoundTag data) {
        data.remove(TICKS);
        data.remove(POWER);
        data.remove(DIR_X);
        data.remove(DIR_Z);
        data.remove(RELEASE);
        data.remove(HIT);
        data.remove(SPIN);
        data.remove(SPIN_DIRECTION);
        data.remove(COLLISION_COOLDOWN);
    }
}
