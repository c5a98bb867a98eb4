/*
 * Small mob that flees players and moving ThrownFlipFlop projectiles, climbs walls and takes
 * short, low flights. The server tick sets climbing from horizontal collision and runs
 * updateFlight, which may start a flight when a player is near, counts flightTicks down and steers
 * velocity while airborne. The client tick only drives the animation states. Climbing and flying
 * are bits of one synced byte so clients can read them, and the flip-flop goal lengthens flights
 * through forceFlight, sharing flightTicks with updateFlight.
 */
package com.soldarel.content;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class Cockroach extends PathfinderMob {
    /**
     * Synced byte holding the FLAG_CLIMBING and FLAG_FLYING bits, read through hasFlag and written
     * through setFlag.
     */
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.defineId(Cockroach.class, EntityDataSerializers.BYTE);
    private static final int FLAG_CLIMBING = 1;
    private static final int FLAG_FLYING = 2;

    /**
     * Remaining flight ticks on the server; the mob counts as flying while this is above zero.
     */
    private int flightTicks;
    /**
     * Ticks left before updateFlight may make another random flight decision.
     */
    private int flightDecisionCooldown;

    public final AnimationState idleAnimationState = new AnimationState();
    public final AnimationState flyAnimationState = new AnimationState();

    public Cockroach(EntityType<? extends Cockroach> type, Level level) {
        super(type, level);
        xpReward = 2;
    }

    /**
     * Lower numbers run first, so fleeing a flip-flop (1) outranks fleeing players (2); both claim
     * MOVE, so they don't run together.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new AvoidFlyingFlipFlopGoal());
        // Flees players within 30 blocks at walk speed 1.55, or 2.35 when close, ignoring creative
        // and spectator players.
        goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Player.class, 30.0F, 1.55, 2.35,
                EntitySelector.NO_CREATIVE_OR_SPECTATOR::test));
        goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 1.1));
        goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Lets paths go up walls, which works together with onClimbable reporting the climbing
        // flag.
        return new WallClimberNavigation(this, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_FLAGS, (byte) 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.55)
                .add(Attributes.FLYING_SPEED, 0.85)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            updateAnimationStates();
            return;
        }
        // Climbing is set from horizontalCollision each tick, so the mob climbs whenever it is
        // pressed against a wall.
        setClimbing(horizontalCollision);
        updateFlight();
    }

    private void updateFlight() {
        if (flightDecisionCooldown > 0) {
            flightDecisionCooldown--;
        }

        Player nearbyPlayer = level().getNearestPlayer(this, 8.0);
        // A decision happens at most every 40 ticks, only near a survival player within 8 blocks
        // and only when not already flying; the cooldown resets even when the 30% roll fails.
        if (nearbyPlayer != null
                && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(nearbyPlayer)
                && flightTicks <= 0
                && flightDecisionCooldown <= 0) {
            flightDecisionCooldown = 40;
            if (random.nextFloat() < 0.3F) {
                forceFlight(35);
            }
        }

        // The countdown runs after a possible start, so forceFlight(35) gives 34 flying ticks
        // before flightTicks reaches 0.
        if (flightTicks > 0) {
            flightTicks--;
        }
        boolean flying = flightTicks > 0;
        setFlying(flying);
        // Gravity is off during flight so the vertical adjustments below set the altitude.
        setNoGravity(flying);
        if (!flying) {
            return;
        }

        // Drift away from the nearby player while staying low over the ground.
        Vec3 movement = getDeltaMovement();
        if (nearbyPlayer != null) {
            Vec3 away = position().subtract(nearbyPlayer.position());
            away = new Vec3(away.x, 0.0, away.z);
            // Skips the horizontal push when the player is almost directly overhead, which avoids
            // normalizing a near-zero vector.
            if (away.lengthSqr() > 0.001) {
                movement = movement.add(away.normalize().scale(0.14));
            }
        }
        // Climbs 0.11 per tick near the ground and otherwise sinks 0.03; the clamps cap speed at
        // 0.65 horizontally and keep vertical speed between -0.10 and 0.18.
        double upward = canRiseLow() ? 0.11 : -0.03;
        movement = new Vec3(
                Math.clamp(movement.x, -0.65, 0.65),
                Math.clamp(movement.y + upward, -0.10, 0.18),
                Math.clamp(movement.z, -0.65, 0.65)
        );
        setDeltaMovement(movement);
        // Marks the velocity as changed so that it is sent to clients.
        hasImpulse = true;
    }

    private void forceFlight(int ticks) {
        // Takes the maximum, so a shorter request never cuts a longer flight short.
        flightTicks = Math.max(flightTicks, ticks);
    }

    /**
     * True on the ground or against a wall. Otherwise it scans the three blocks beneath and uses
     * the first one that is neither air nor water: at y 64.3 over a block at 63, 1.3 < 1.45 gives
     * true. With no such block it returns false, so the flight sinks.
     */
    private boolean canRiseLow() {
        if (onGround() || horizontalCollision) {
            return true;
        }
        BlockPos below = blockPosition().below();
        for (int i = 0; i < 3; i++) {
            BlockState state = level().getBlockState(below.below(i));
            if (!state.isAir() && !state.is(Blocks.WATER)) {
                return getY() - below.below(i).getY() < 1.45;
            }
        }
        return false;
    }

    private class AvoidFlyingFlipFlopGoal extends Goal {
        private ThrownFlipFlop threat;

        AvoidFlyingFlipFlopGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // A threat is any live flip-flop within the box grown by 8 that moves faster than 0.1
            // blocks per tick; the first match is taken.
            List<ThrownFlipFlop> threats = level().getEntitiesOfClass(ThrownFlipFlop.class,
                    getBoundingBox().inflate(8.0), projectile -> projectile.isAlive()
                            && projectile.getDeltaMovement().lengthSqr() > 0.01);
            if (threats.isEmpty()) {
                return false;
            }
            threat = threats.getFirst();
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // Keeps fleeing while the projectile is alive, within 10 blocks (100 squared) and
            // still moving.
            return threat != null
                    && threat.isAlive()
                    && threat.distanceToSqr(Cockroach.this) < 100.0
                    && threat.getDeltaMovement().lengthSqr() > 0.01;
        }

        @Override
        public void tick() {
            // Each tick it extends flight to at least 20 ticks, aims 4 blocks directly away at
            // speed 2.75 (0.7 higher if it can rise) and adds a 0.18 horizontal push.
            Vec3 away = position().subtract(threat.position());
            away = new Vec3(away.x, 0.0, away.z);
            if (away.lengthSqr() < 0.001) {
                return;
            }
            away = away.normalize();
            forceFlight(20);
            getMoveControl().setWantedPosition(
                    getX() + away.x * 4.0,
                    getY() + (canRiseLow() ? 0.7 : 0.0),
                    getZ() + away.z * 4.0,
                    2.75
            );
            setDeltaMovement(getDeltaMovement().add(away.scale(0.18)));
            hasImpulse = true;
        }

        @Override
        public void stop() {
            threat = null;
        }
    }

    @Override
    public boolean onClimbable() {
        return isClimbing();
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * Works together with isAlwaysExperienceDropper, so the 2 experience drops even without a
     * player kill.
     */
    @Override
    protected int getBaseExperienceReward() {
        return 2;
    }

    @Override
    protected boolean isAlwaysExperienceDropper() {
        return true;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SILVERFISH_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SILVERFISH_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SILVERFISH_DEATH;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.SPIDER_STEP, 0.08F, 1.6F);
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Lets the mob despawn whenever it is far from players.
        return true;
    }

    @Override
    public boolean canAttackType(EntityType<?> type) {
        // Combined with doHurtTarget returning false, the mob never targets or damages anything.
        return false;
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        return false;
    }

    private void updateAnimationStates() {
        // The idle animation always runs; the fly animation follows the synced flying bit.
        idleAnimationState.startIfStopped(tickCount);
        flyAnimationState.animateWhen(isFlying(), tickCount);
    }

    public boolean isFlying() {
        return hasFlag(FLAG_FLYING);
    }

    private boolean isClimbing() {
        return hasFlag(FLAG_CLIMBING);
    }

    private void setClimbing(boolean climbing) {
        setFlag(FLAG_CLIMBING, climbing);
    }

    private void setFlying(boolean flying) {
        setFlag(FLAG_FLYING, flying);
    }

    private boolean hasFlag(int flag) {
        return (entityData.get(DATA_FLAGS) & flag) != 0;
    }

    /**
     * Read-modify-write of the shared byte, so changing one flag leaves the other bit as it was.
     */
    private void setFlag(int flag, boolean value) {
        byte flags = entityData.get(DATA_FLAGS);
        flags = value ? (byte) (flags | flag) : (byte) (flags & ~flag);
        entityData.set(DATA_FLAGS, flags);
    }
}
