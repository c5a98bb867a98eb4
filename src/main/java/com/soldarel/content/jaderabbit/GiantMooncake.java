/*
 * A server-driven rolling cake mob tied to one JadeRabbit owner. It has no AI and moves only when
 * that owner pushes it while touching it, or after launchToward throws it. pushBy records a
 * pending direction; the next tick turns a fresh push, or the throw direction, into the active
 * direction, and travel then moves the cake under the movingCake gate, advances the synced roll,
 * shoves and damages players it sweeps and breaks walls it hits. Charge sets size, health and
 * damage. CHARGE, ROLL and PUSHED are synced so clients resize and blend the roll. Destroying the
 * cake tells the owner, at most once.
 */
package com.soldarel.content.jaderabbit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.EntityBasedExplosionDamageCalculator;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Charge is the only tuning input: at 0 the cake is 1.5x its type size with 20 health, and at
 * MAX_CHARGE it is 3.5x with 100 health.
 */
public class GiantMooncake extends PathfinderMob {
    public static final int MAX_CHARGE = 10;
    /**
     * Counted only while not thrown and the owner cannot be resolved or no longer owns this cake;
     * a tick where the owner owns it resets the count, and 200 such ticks in a row discard the
     * cake.
     */
    public static final int OWNER_GRACE_TICKS = 200;
    /**
     * Per-player cooldown between damage hits in pushPlayers; knockback is still applied during
     * the cooldown.
     */
    public static final int HIT_INTERVAL_TICKS = 10;
    /**
     * Per-travel limits for breakBlockingWalls: at most this many positions are examined, and the
     * scan stops early once MAX_BLOCK_BREAKS_PER_TICK blocks are broken.
     */
    public static final int MAX_BLOCK_SCANS_PER_TICK = 256;
    public static final int MAX_BLOCK_BREAKS_PER_TICK = 16;
    /**
     * Horizontal blocks per tick for an owner push before the speed multiplier; a running push
     * with multiplier 1.5 moves 0.38 * 1.5 = 0.57.
     */
    public static final double WALK_PUSH_SPEED = 0.10;
    public static final double RUN_PUSH_SPEED = 0.38;

    /**
     * Horizontal growth of the cake's box when testing owner contact; the vertical growth is 0.5.
     */
    private static final double CONTACT_MARGIN = 0.75;
    /**
     * Vectors shorter than this count as zero; comparisons against lengthSqr use its square.
     */
    private static final double MOVEMENT_EPSILON = 1.0E-5;

    /**
     * Synced so each client resizes the cake in onSyncedDataUpdated when the charge changes.
     */
    private static final EntityDataAccessor<Integer> CHARGE =
        SynchedEntityData.defineId(GiantMooncake.class, EntityDataSerializers.INT);
    /**
     * Roll in degrees, kept wrapped by Mth.wrapDegrees.
     */
    private static final EntityDataAccessor<Float> ROLL =
        SynchedEntityData.defineId(GiantMooncake.class, EntityDataSerializers.FLOAT);
    /**
     * Cleared at the start of every server tick and set again only when travel actually advanced
     * the cake along its direction; getRollDegrees uses it to choose between the plain and the
     * blended roll.
     */
    private static final EntityDataAccessor<Boolean> PUSHED =
        SynchedEntityData.defineId(GiantMooncake.class, EntityDataSerializers.BOOLEAN);

    @Nullable
    private UUID ownerUUID;
    @Nullable
    private JadeRabbit cachedOwner;
    private int ownerMissingTicks;
    private boolean destructionNotified;
    /**
     * Game time of the latest accepted pushBy; Long.MIN_VALUE marks that no push is pending.
     */
    private long pushGameTime = Long.MIN_VALUE;
    /**
     * The pending fields are written by pushBy and copied into the active fields by tick; travel
     * and pushPlayers read only the active ones.
     */
    private Vec3 pendingDirection = Vec3.ZERO;
    private boolean pendingRunning;
    private double pendingSpeedMultiplier = 1.0;
    private Vec3 activeDirection = Vec3.ZERO;
    private boolean activeRunning;
    private double activeSpeedMultiplier = 1.0;
    private boolean thrown;
    private boolean enragedDamage;
    private Vec3 thrownDirection = Vec3.ZERO;
    /**
     * A throw ends when either this countdown reaches zero or the game time reaches
     * thrownExpiresAt, whichever comes first.
     */
    private int thrownTicksRemaining;
    private long thrownExpiresAt;
    /**
     * Gate for move(): true only around travel's own move call, so every other move request is
     * ignored.
     */
    private boolean movingCake;
    /**
     * Vertical speed per tick; travel recomputes it from surfaceVerticalSpeed before each move.
     */
    private double fallingVelocity;
    /**
     * Index into the swept box flattened to one dimension, taken modulo the box volume so it stays
     * valid when the box changes size.
     */
    private long blockScanCursor;
    /**
     * Maps a player's UUID to the game time before which that player cannot be damaged again; tick
     * drops entries once that time arrives.
     */
    private final Map<UUID, Long> nextPlayerHit = new HashMap<>();
    /**
     * On the server, the roll at the start of the tick; on the client, the roll displayed when the
     * latest ROLL update arrived.
     */
    private float previousRoll;
    private float clientRoll;
    private int clientRollAge = 3;
    /**
     * Lets the first ROLL update on a client snap to the value instead of blending from zero.
     */
    private boolean receivedRoll;
    /**
     * Shown to each player that starts tracking the cake, with progress set to the health
     * fraction.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
        getDisplayName(),
        BossEvent.BossBarColor.YELLOW,
        BossEvent.BossBarOverlay.PROGRESS);

    /**
     * Size depends on charge, so dimensions are recomputed as soon as the entity exists.
     */
    public GiantMooncake(EntityType<? extends GiantMooncake> type, Level level) {
        super(type, level);
        setNoAi(true);
        setPersistenceRequired();
        setCanPickUpLoot(false);
        this.xpReward = 0;
        refreshDimensions();
    }

    /**
     * Base health uses charge 0 (20); configure and readAdditionalSaveData replace it for the real
     * charge. Movement speed is 0 because travel computes all motion itself.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, healthForCharge(0))
            .add(Attributes.MOVEMENT_SPEED, 0.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
            .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    /**
     * No goals are registered; the cake is moved only through travel.
     */
    @Override
    protected void registerGoals() {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CHARGE, 0);
        builder.define(ROLL, 0.0f);
        builder.define(PUSHED, false);
    }

    /**
     * Bounds charge to 0..MAX_CHARGE, so -3 becomes 0 and 15 becomes 10.
     */
    public static int clampCharge(int charge) {
        return Mth.clamp(charge, 0, MAX_CHARGE);
    }

    /**
     * Scale grows linearly from 1.5 to 3.5; charge 5 gives 1.5 + 2.0 * 5 / 10 = 2.5.
     */
    public static float scaleForCharge(int charge) {
        return 1.5f + 2.0f * clampCharge(charge) / MAX_CHARGE;
    }

    /**
     * Charge 5 gives 20 + 8 * 5 = 60 health; charge 10 gives 100.
     */
    public static float healthForCharge(int charge) {
        return 20.0f + 8.0f * clampCharge(charge);
    }

    /**
     * Factor runs from 1.0 at charge 0 to 2.0 at MAX_CHARGE; charge 5 gives 1.5.
     */
    public static float damageFactorForCharge(int charge) {
        return 1.0f + clampCharge(charge) / (float) MAX_CHARGE;
    }

    /**
     * NORMAL difficulty at charge 5 gives 6.0 * 1.5 = 9.0. PEACEFUL gives 0, which makes
     * pushPlayers skip damage while still knocking players back.
     */
    public static float damageForCharge(Difficulty difficulty, int charge) {
        return switch (difficulty) {
            case PEACEFUL -> 0.0f;
            case EASY -> 4.0f * damageFactorForCharge(charge);
            case NORMAL -> 6.0f * damageFactorForCharge(charge);
            case HARD -> 8.0f * damageFactorForCharge(charge);
        };
    }

    /**
     * Ignored on the client, for a dead cake, a dead owner or an owner in another level. Resets
     * throw state and fills health for the new charge.
     */
    public void configure(JadeRabbit owner, int charge) {
        if (level().isClientSide || !isAlive() || !owner.isAlive() || owner.level() != level()) {
            return;
        }
        this.ownerUUID = owner.getUUID();
        this.enragedDamage = owner.isEnraged();
        this.cachedOwner = owner;
        this.ownerMissingTicks = 0;
        this.destructionNotified = false;
        this.thrown = false;
        this.thrownDirection = Vec3.ZERO;
        this.thrownTicksRemaining = 0;
        this.thrownExpiresAt = 0L;
        // CHARGE must be set before the attribute because healthForCharge reads getCharge, and the
        // base value before setHealth because setHealth is capped at the current maximum.
        entityData.set(CHARGE, clampCharge(charge));
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(healthForCharge(getCharge()));
        setHealth(getMaxHealth());
        bossEvent.setProgress(1.0f);
        clearPush();
        nextPlayerHit.clear();
        refreshDimensions();
    }

    public int getCharge() {
        return entityData.get(CHARGE);
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public float getCakeScale() {
        return scaleForCharge(getCharge());
    }

    /**
     * Takes the type's base width and height and scales both by the charge scale, so a cake at
     * charge 5 is 2.5 times its base size.
     */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        EntityDimensions base = getType().getDimensions();
        return EntityDimensions.scalable(base.width(), base.height()).scale(getCakeScale());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (CHARGE.equals(key)) {
            refreshDimensions();
        } else if (ROLL.equals(key) && level().isClientSide) {
            // Continue from the currently displayed roll so updates blend smoothly.
            this.previousRoll = this.receivedRoll
                ? interpolatedClientRoll(0.0f)
                : entityData.get(ROLL);
            this.clientRoll = entityData.get(ROLL);
            this.receivedRoll = true;
            this.clientRollAge = 0;
        }
    }

    /**
     * Progress runs from 0 to 1 over one update interval of the entity type, and wrapDegrees takes
     * the short way round: from 170 to -170 the step is 20, so halfway shows 180.
     */
    private float interpolatedClientRoll(float partial) {
        float progress = Mth.clamp((this.clientRollAge + partial) / Math.max(1, getType().updateInterval()),
            0.0f,
            1.0f);
        return this.previousRoll + Mth.wrapDegrees(this.clientRoll - this.previousRoll) * progress;
    }

    /**
     * While not pushed the synced roll is returned unblended; on the server the roll is blended
     * from the tick-start value by the partial tick.
     */
    public float getRollDegrees(float partial) {
        if (!isBeingPushed()) {
            return entityData.get(ROLL);
        }
        return level().isClientSide
            ? interpolatedClientRoll(partial)
            : this.previousRoll + Mth.wrapDegrees(entityData.get(ROLL) - this.previousRoll)
                * Mth.clamp(partial, 0.0f, 1.0f);
    }

    public boolean isBeingPushed() {
        return entityData.get(PUSHED);
    }

    /**
     * True only when the rabbit is this cake's recorded owner, alive, in the same level, and its
     * box overlaps the cake's box grown by CONTACT_MARGIN sideways and 0.5 vertically.
     */
    public boolean isOwnerInPushContact(JadeRabbit owner) {
        return this.ownerUUID != null
            && this.ownerUUID.equals(owner.getUUID())
            && owner.isAlive()
            && owner.level() == level()
            && getBoundingBox().inflate(CONTACT_MARGIN, 0.5, CONTACT_MARGIN)
                .intersects(owner.getBoundingBox());
    }

    public void pushBy(JadeRabbit owner, Vec3 direction, boolean running) {
        pushBy(owner, direction, running, 1.0);
    }

    /**
     * Only records the request; the cake moves on the next tick if the request is still fresh.
     * Rejected on the client, while thrown, when the cake is dead, without owner contact, or for
     * non-finite input. A later call in the same tick replaces an earlier one.
     */
    public void pushBy(JadeRabbit owner, Vec3 direction, boolean running, double speedMultiplier) {
        if (level().isClientSide || thrown || !isAlive() || !isOwnerInPushContact(owner)
            || !Double.isFinite(speedMultiplier)
            || !Double.isFinite(direction.x) || !Double.isFinite(direction.z)) {
            return;
        }
        // The vertical part is dropped so the push only steers along the ground, and a purely
        // vertical direction is rejected below.
        Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
        double length = horizontal.length();
        if (!Double.isFinite(length) || length < MOVEMENT_EPSILON) {
            return;
        }
        this.cachedOwner = owner;
        this.pendingDirection = horizontal.scale(1.0 / length);
        this.pendingRunning = running;
        // The multiplier never slows a push: values below 1.0 become 1.0 and values above
        // PUSH_BOOST_MULTIPLIER are capped.
        this.pendingSpeedMultiplier = Mth.clamp(speedMultiplier, 1.0, JadeRabbitBalance.PUSH_BOOST_MULTIPLIER);
        this.pushGameTime = level().getGameTime();
    }

    public boolean isThrown() {
        return thrown;
    }

    /**
     * Requires the rabbit to be the recorded owner and to list this cake as its own. Aims
     * horizontally at the target, falling back to the owner's look direction and then to +Z when
     * the target is straight above or below.
     */
    public void launchToward(JadeRabbit owner, Vec3 target) {
        if (level().isClientSide || thrown || !isAlive() || !owner.isAlive() || owner.level() != level()
            || ownerUUID == null || !ownerUUID.equals(owner.getUUID()) || !owner.ownsMooncake(getUUID())) {
            return;
        }
        Vec3 delta = target.subtract(position());
        if (!Double.isFinite(delta.x) || !Double.isFinite(delta.y) || !Double.isFinite(delta.z)) {
            return;
        }
        Vec3 direction = delta.multiply(1.0, 0.0, 1.0);
        if (direction.horizontalDistance() < MOVEMENT_EPSILON) {
            direction = owner.getLookAngle().multiply(1.0, 0.0, 1.0);
        }
        if (direction.horizontalDistance() < MOVEMENT_EPSILON) {
            direction = new Vec3(0.0, 0.0, 1.0);
        }

        // clearPush runs first because it zeroes fallingVelocity and any pending push, both of
        // which the throw then sets afresh.
        clearPush();
        thrown = true;
        thrownDirection = direction.normalize();
        cachedOwner = owner;
        enragedDamage = owner.isEnraged();
        thrownTicksRemaining = JadeRabbitBalance.THROWN_CAKE_LIFETIME;
        thrownExpiresAt = level().getGameTime() + thrownTicksRemaining;
        // Initial vertical speed follows the slope to the target: 4 blocks up over 8 across gives
        // 0.5 * THROWN_CAKE_SPEED, capped to ±1.2. travel then subtracts 0.08 each tick and
        // applies 0.98 drag in the air.
        fallingVelocity = Mth.clamp(delta.y / Math.max(1.0, delta.horizontalDistance()) * JadeRabbitBalance.THROWN_CAKE_SPEED, -1.2, 1.2);
        playSound(SoundEvents.STONE_FALL, 1.5f, 0.65f);
        hasImpulse = true;
    }

    /**
     * Returns the cached rabbit while it is still alive, in this level and has the owner UUID;
     * otherwise looks the UUID up in the server level and caches the result, or null when it is
     * missing, dead or not a JadeRabbit.
     */
    @Nullable
    private JadeRabbit resolveOwner() {
        if (!(level() instanceof ServerLevel server) || ownerUUID == null) {
            return null;
        }
        if (cachedOwner != null && cachedOwner.isAlive() && cachedOwner.level() == level()
            && ownerUUID.equals(cachedOwner.getUUID())) {
            return cachedOwner;
        }
        var candidate = server.getEntity(ownerUUID);
        cachedOwner = candidate instanceof JadeRabbit rabbit && rabbit.isAlive() ? rabbit : null;
        return cachedOwner;
    }

    @Override
    public void tick() {
        // Clients only advance the roll-blend age, capped at one update interval so the blend
        // rests at full progress between updates.
        if (level().isClientSide) {
            this.clientRollAge = Math.min(Math.max(1, getType().updateInterval()), this.clientRollAge + 1);
            super.tick();
            return;
        }

        JadeRabbit owner = resolveOwner();
        // A thrown cake ignores ownership and expires by its countdown or its end time, whichever
        // comes first.
        if (thrown) {
            if (thrownTicksRemaining <= 0 || level().getGameTime() >= thrownExpiresAt) {
                discard();
                return;
            }
            thrownTicksRemaining--;
        } else if (owner != null && owner.ownsMooncake(getUUID())) {
            ownerMissingTicks = 0;
        } else if (++ownerMissingTicks >= OWNER_GRACE_TICKS) {
            discard();
            return;
        }

        long now = level().getGameTime();
        // A push only counts if it was requested this tick or the previous one.
        boolean fresh = pushGameTime == now || pushGameTime == now - 1L;
        // A thrown cake follows its throw direction; otherwise the pending push is used only if it
        // is fresh, the owner still owns the cake and is still touching it, and any other case
        // leaves the cake still.
        activeDirection = thrown ? thrownDirection : fresh && owner != null && owner.ownsMooncake(getUUID())
            && isOwnerInPushContact(owner)
                ? pendingDirection
                : Vec3.ZERO;
        // A thrown cake counts as running; the multiplier is copied as last stored by pushBy or
        // clearPush.
        activeRunning = thrown || pendingRunning;
        activeSpeedMultiplier = pendingSpeedMultiplier;
        // Clearing the pending push means the owner has to push again every tick to keep the cake
        // moving.
        pendingDirection = Vec3.ZERO;
        pushGameTime = Long.MIN_VALUE;
        previousRoll = entityData.get(ROLL);
        entityData.set(PUSHED, false);
        // Cooldowns whose time has been reached are removed so those players can be hit again.
        nextPlayerHit.entrySet().removeIf(entry -> entry.getValue() <= now);
        bossEvent.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0f, 1.0f));
        // If the chunks around the cake are not loaded, a thrown cake is discarded and a pushed
        // one stays still this tick.
        if (!isMovementAreaLoaded((ServerLevel) level(), getBoundingBox())) {
            if (thrown) {
                discard();
            }
            activeDirection = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Air is refilled every tick, so the cake never runs out of air while under water.
        setAirSupply(getMaxAirSupply());
        // Motion is zeroed before and after super.tick so no leftover velocity carries between
        // ticks; travel sets the motion it needs, and the direction is cleared afterwards so a
        // push is used for one tick only.
        setDeltaMovement(Vec3.ZERO);
        super.tick();
        activeDirection = Vec3.ZERO;
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public void travel(Vec3 ignoredInput) {
        if (level().isClientSide || !isAlive()) {
            return;
        }
        Vec3 horizontal = activeDirection.scale(thrown
            ? JadeRabbitBalance.THROWN_CAKE_SPEED
            : (activeRunning ? RUN_PUSH_SPEED : WALK_PUSH_SPEED) * activeSpeedMultiplier);
        fallingVelocity = surfaceVerticalSpeed();
        Vec3 motion = new Vec3(horizontal.x, fallingVelocity, horizontal.z);
        // The whole swept area must be loaded before moving; otherwise a thrown cake is discarded
        // and a pushed one stops.
        if (!isMovementAreaLoaded((ServerLevel) level(), getBoundingBox().expandTowards(motion))) {
            if (thrown) {
                discard();
            }
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        Vec3 before = position();
        AABB beforeBox = getBoundingBox();
        // The finally block closes the move gate even if move throws, so later external move calls
        // stay ignored.
        this.movingCake = true;
        try {
            setDeltaMovement(motion);
            move(MoverType.SELF, getDeltaMovement());
        } finally {
            this.movingCake = false;
        }

        // Vertical speed resets on landing or on hitting a ceiling; in the air it keeps 98 percent
        // per tick.
        fallingVelocity = onGround() || verticalCollision ? 0.0 : fallingVelocity * 0.98;
        // With no direction the cake is only falling or floating, so it neither rolls, hits
        // players nor breaks blocks.
        if (isRemoved() || activeDirection.lengthSqr() < MOVEMENT_EPSILON * MOVEMENT_EPSILON) {
            return;
        }

        // Distance actually gained along the direction; a cake pressed against a wall gains about
        // 0 and neither rolls nor hits players.
        double forward = position().subtract(before).dot(activeDirection);
        if (forward > MOVEMENT_EPSILON) {
            entityData.set(PUSHED, true);
            // Roll by the distance covered relative to the cake's circumference.
            float degrees = (float) (forward * 360.0 / (Math.PI * Math.max(0.1f, getBbHeight())));
            // A cake 3 blocks tall that moves 0.38 forward turns by 0.38 * 360 / (π * 3), about
            // 14.5 degrees.
            entityData.set(ROLL, Mth.wrapDegrees(entityData.get(ROLL) + degrees));
            // Yaw faces the direction of travel: (0, 0, 1) gives 0 degrees and (1, 0, 0) gives
            // -90.
            float yaw = (float) (Mth.atan2(-activeDirection.x, activeDirection.z) * 180.0 / Math.PI);
            setYRot(yaw);
            setYBodyRot(yaw);
            setYHeadRot(yaw);
            // The union of the boxes before and after the move, grown by 0.05, also catches
            // players the cake passed through during this step.
            pushPlayers(beforeBox.minmax(getBoundingBox()).inflate(0.05));
        }
        if (horizontalCollision) {
            // The box is stretched toward the intended move and shrunk by 0.001 so blocks that
            // only touch the cake's faces do not count as overlapping.
            breakBlockingWalls(getBoundingBox().expandTowards(horizontal).deflate(0.001));
        }
    }

    /**
     * Converts the box, grown by one block, to chunk coordinates and requires each of those chunks
     * to be loaded already, since getChunkNow does not load chunks. Boxes spanning more than 8
     * chunk steps on an axis, or with non-finite bounds, fail. Example: minX 15.5 gives
     * floor(14.5) >> 4 = 0, and maxX 17 gives floor(18) >> 4 = 1, so chunks 0 and 1 are checked.
     */
    static boolean isMovementAreaLoaded(ServerLevel server, AABB bounds) {
        if (!Double.isFinite(bounds.minX) || !Double.isFinite(bounds.maxX)
            || !Double.isFinite(bounds.minZ) || !Double.isFinite(bounds.maxZ)) {
            return false;
        }
        int minX = Mth.floor(bounds.minX - 1.0) >> 4;
        int maxX = Mth.floor(bounds.maxX + 1.0) >> 4;
        int minZ = Mth.floor(bounds.minZ - 1.0) >> 4;
        int maxZ = Mth.floor(bounds.maxZ + 1.0) >> 4;
        if ((long) maxX - minX > 8L || (long) maxZ - minZ > 8L) {
            return false;
        }
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (server.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean canStandOnFluid(FluidState fluid) {
        return fluid.is(FluidTags.WATER);
    }

    /**
     * Only the block at the cake's feet is checked. Under deeper water the cake rises 0.25 per
     * tick; at the surface it is nudged toward the water top, within -0.08 to 0.25; elsewhere
     * gravity subtracts 0.08, down to -3.0. Example: at y 64.5 in a block of height 0.9 at y 64,
     * 64 + 0.9 - 64.5 = 0.4 is clamped to 0.25.
     */
    private double surfaceVerticalSpeed() {
        if (isNoGravity()) {
            return 0.0;
        }
        ServerLevel server = (ServerLevel) level();
        BlockPos pos = blockPosition();
        LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) {
            FluidState fluid = chunk.getFluidState(pos);
            if (fluid.is(FluidTags.WATER)) {
                if (chunk.getFluidState(pos.above()).is(FluidTags.WATER)) {
                    return 0.25;
                }
                return Mth.clamp(pos.getY() + fluid.getHeight(server, pos) - getY(), -0.08, 0.25);
            }
        }
        return Math.max(-3.0, fallingVelocity - 0.08);
    }

    /**
     * Once the owner has been seen enraged, enraged damage stays on until configure, a new throw
     * or a load resets it, doubling the hit. Push strength is 1.5 when thrown, 0.9 when running or
     * boosted, otherwise 0.6, plus 0.02 per charge: a running push at charge 10 gives 1.1.
     */
    private void pushPlayers(AABB sweptBox) {
        long now = level().getGameTime();
        JadeRabbit owner = resolveOwner();
        if (owner != null && owner.isEnraged()) {
            enragedDamage = true;
        }
        float damage = damageForCharge(level().getDifficulty(), getCharge())
            * (enragedDamage ? 2.0f : 1.0f);
        DamageSource source = JadeRabbitContent.damageSource(this, owner);
        double strength = (thrown ? 1.5 : activeRunning || activeSpeedMultiplier > 1.0 ? 0.9 : 0.6)
            + 0.02 * getCharge();
        boolean hit = false;
        for (Player player : level().getEntitiesOfClass(
            Player.class,
            sweptBox,
            candidate -> candidate.isAlive() && !candidate.isCreative() && !candidate.isSpectator())) {
            // A cooldown is recorded only when there is damage to deal. Because hurt is called
            // before the ||, it runs for every eligible player even after an earlier hit
            // succeeded.
            if (damage > 0.0f && !nextPlayerHit.containsKey(player.getUUID())) {
                nextPlayerHit.put(player.getUUID(), now + HIT_INTERVAL_TICKS);
                hit = player.hurt(source, damage) || hit;
            }
            // Players are thrown along the cake's direction with their vertical speed held between
            // 0.12 and 0.35, which always lifts them a little; hurtMarked sends the new velocity
            // to their client.
            player.setDeltaMovement(activeDirection.x * strength,
                Mth.clamp(player.getDeltaMovement().y, 0.12, 0.35),
                activeDirection.z * strength);
            player.hurtMarked = true;
            player.hasImpulse = true;
        }
        if (hit) {
            playAttackSound();
        }
    }

    /**
     * Does nothing when the mob-griefing game rule is off or the NeoForge grief check refuses.
     * Each index is decoded as x fastest, then y, then z: in a 3x2x4 box, index 13 gives x offset
     * 1, y offset (13 / 3) % 2 = 0, z offset 13 / 6 = 2.
     */
    private void breakBlockingWalls(AABB sweptBox) {
        if (!(level() instanceof ServerLevel server)
            || !server.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
            || !EventHooks.canEntityGrief(server, this)) {
            return;
        }
        int minX = Mth.floor(sweptBox.minX);
        int minY = Mth.floor(sweptBox.minY);
        int minZ = Mth.floor(sweptBox.minZ);
        int sizeX = Mth.floor(sweptBox.maxX) - minX + 1;
        int sizeY = Mth.floor(sweptBox.maxY) - minY + 1;
        int sizeZ = Mth.floor(sweptBox.maxZ) - minZ + 1;
        long volume = (long) sizeX * sizeY * sizeZ;
        // The explosion is never detonated; it only lets the damage calculator judge each block as
        // a power-1 blast from the cake's position would.
        Explosion probe = new Explosion(server, this, getX(), getY(), getZ(), 1.0f,
            false, Explosion.BlockInteraction.KEEP);
        EntityBasedExplosionDamageCalculator calculator = new EntityBasedExplosionDamageCalculator(this);
        int broken = 0;
        int budget = (int) Math.min(volume, MAX_BLOCK_SCANS_PER_TICK);
        // The scan cursor persists across ticks so large boxes are covered over several ticks.
        for (int scanned = 0; scanned < budget && broken < MAX_BLOCK_BREAKS_PER_TICK; scanned++) {
            long index = Math.floorMod(blockScanCursor++, volume);
            int x = minX + (int) (index % sizeX);
            int y = minY + (int) ((index / sizeX) % sizeY);
            int z = minZ + (int) (index / ((long) sizeX * sizeY));
            BlockPos pos = new BlockPos(x, y, z);
            // Skips positions outside the world or border, near unloaded chunks, inside spawn
            // protection, or behind the cake's position relative to its direction.
            if (!server.isInWorldBounds(pos) || !isBlockNeighborhoodLoaded(server, pos)
                || !server.getWorldBorder().isWithinBounds(pos)
                || isSpawnProtected(server, pos)
                || Vec3.atCenterOf(pos).subtract(position()).dot(activeDirection) < 0.0) {
                continue;
            }
            BlockState state = server.getBlockState(pos);
            // Skips air, anything with a block entity, portals, wither-immune and other special
            // blocks, blocks with negative hardness and blocks that refuse this entity.
            if (state.isAir() || state.hasBlockEntity() || server.getBlockEntity(pos) != null
                || state.is(BlockTags.PORTALS) || state.is(BlockTags.WITHER_IMMUNE)
                || state.is(Blocks.BEDROCK) || state.is(Blocks.BARRIER)
                || state.is(Blocks.STRUCTURE_VOID) || state.is(Blocks.LIGHT)
                || state.getDestroySpeed(server, pos) < 0.0f
                || !state.canEntityDestroy(server, pos, this)) {
                continue;
            }
            // A missing resistance counts as infinite, and resistance of 1200 or more is never
            // broken.
            float resistance = calculator.getBlockExplosionResistance(
                probe, server, pos, state, state.getFluidState()).orElse(Float.POSITIVE_INFINITY);
            if (resistance < 0.0f
                || resistance >= 1200.0f
                || !calculator.shouldBlockExplode(probe, server, pos, state, 1.0f)) {
                continue;
            }
            VoxelShape shape = state.getCollisionShape(server, pos, CollisionContext.of(this));
            // Only blocks whose collision shape overlaps the swept box are broken. State and block
            // entity are checked again after the destroy event because a handler may have changed
            // the block.
            if (shape.isEmpty() || !shape.bounds().move(x, y, z).intersects(sweptBox)
                || !EventHooks.onEntityDestroyBlock(this, pos, state)
                || server.getBlockState(pos) != state || server.getBlockEntity(pos) != null) {
                continue;
            }
            // Drops are kept, and only successful removals count toward the break limit.
            if (server.destroyBlock(pos, true, this)) {
                broken++;
            }
        }
    }

    /**
     * Requires the chunk containing pos and all eight chunks around it to be already loaded.
     */
    private static boolean isBlockNeighborhoodLoaded(ServerLevel server, BlockPos pos) {
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        for (int x = chunkX - 1; x <= chunkX + 1; x++) {
            for (int z = chunkZ - 1; z <= chunkZ + 1; z++) {
                if (server.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Applies only on a dedicated server in the overworld with a positive radius and at least one
     * operator. The check is a square around spawn: with radius 16 and spawn at (0, 0), (16, -5)
     * is protected and (17, 0) is not. Longs keep the subtraction from overflowing.
     */
    private static boolean isSpawnProtected(ServerLevel level, BlockPos pos) {
        int radius = level.getServer().getSpawnProtectionRadius();
        if (!level.getServer().isDedicatedServer() || level.dimension() != Level.OVERWORLD
            || radius <= 0 || level.getServer().getPlayerList().getOps().isEmpty()) {
            return false;
        }
        BlockPos spawn = level.getSharedSpawnPos();
        return Math.max(
            Math.abs((long) pos.getX() - spawn.getX()),
            Math.abs((long) pos.getZ() - spawn.getZ())) <= radius;
    }

    /**
     * Resets every push and fall field, the PUSHED flag and the motion; throw state is left to the
     * callers.
     */
    private void clearPush() {
        pendingDirection = Vec3.ZERO;
        activeDirection = Vec3.ZERO;
        pushGameTime = Long.MIN_VALUE;
        pendingSpeedMultiplier = 1.0;
        activeSpeedMultiplier = 1.0;
        fallingVelocity = 0.0;
        entityData.set(PUSHED, false);
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        if (movingCake) {
            super.move(type, movement);
        }
    }

    /**
     * Together these overrides stop collisions, knockback and fluid flow from moving the cake, so
     * its position changes only through travel.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    /**
     * The cake can never ride, carry passengers or be leashed.
     */
    @Override
    protected boolean canRide(Entity vehicle) {
        return false;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    /**
     * Never despawns by distance, matching the persistence set in the constructor.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.STONE_STEP, 0.8f, 0.7f);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.STONE_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.STONE_BREAK;
    }

    protected void playAttackSound() {
        playSound(SoundEvents.STONE_HIT, 1.2f, 0.6f);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        bossEvent.setName(getDisplayName());
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!level().isClientSide && dead && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected void tickDeath() {
        if (!level().isClientSide && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    /**
     * The cake never drops loot, experience or a wither rose.
     */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    @Override
    protected void createWitherRose(@Nullable LivingEntity killer) {
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public void remove(RemovalReason reason) {
        JadeRabbit owner = !level().isClientSide && !thrown && reason.shouldDestroy()
            && !destructionNotified ? resolveOwner() : null;
        if (reason.shouldDestroy()) {
            this.destructionNotified = true;
        }
        super.remove(reason);
        // Every player is removed from the boss bar once the cake is gone.
        if (!level().isClientSide) {
            bossEvent.removeAllPlayers();
        }
        if (owner != null) {
            owner.onMooncakeDestroyed(getUUID());
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) {
            tag.putUUID("MooncakeOwner", ownerUUID);
        }
        tag.putInt("MooncakeCharge", getCharge());
        tag.putFloat("MooncakeRoll", entityData.get(ROLL));
        tag.putBoolean("MooncakeThrown", thrown);
        tag.putBoolean("MooncakeEnragedDamage", enragedDamage);
        if (thrown) {
            tag.putInt("MooncakeFlightTicks", thrownTicksRemaining);
            tag.putLong("MooncakeFlightUntil", thrownExpiresAt);
            tag.putDouble("MooncakeFlightX", thrownDirection.x);
            tag.putDouble("MooncakeFlightZ", thrownDirection.z);
            tag.putDouble("MooncakeFlightYSpeed", fallingVelocity);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        enragedDamage = tag.getBoolean("MooncakeEnragedDamage");
        ownerUUID = tag.hasUUID("MooncakeOwner") ? tag.getUUID("MooncakeOwner") : null;
        cachedOwner = null;
        ownerMissingTicks = 0;
        destructionNotified = false;
        entityData.set(CHARGE, clampCharge(tag.getInt("MooncakeCharge")));
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(healthForCharge(getCharge()));
        setHealth(Math.min(getHealth(), getMaxHealth()));
        float roll = tag.getFloat("MooncakeRoll");
        entityData.set(ROLL, Float.isFinite(roll) ? Mth.wrapDegrees(roll) : 0.0f);
        previousRoll = entityData.get(ROLL);
        // clearPush has to run before the flight fields are read because it zeroes
        // fallingVelocity.
        clearPush();
        thrown = tag.getBoolean("MooncakeThrown");
        thrownDirection = Vec3.ZERO;
        thrownTicksRemaining = 0;
        thrownExpiresAt = 0L;
        // A throw is restored only with a usable direction; otherwise thrown stays set with zero
        // ticks left, so the first server tick discards the cake. The end time may not lie beyond
        // the current game time plus the remaining ticks.
        if (thrown) {
            Vec3 direction = new Vec3(tag.getDouble("MooncakeFlightX"), 0.0,
                tag.getDouble("MooncakeFlightZ"));
            if (Double.isFinite(direction.x) && Double.isFinite(direction.z)
                && Double.isFinite(direction.lengthSqr())
                && direction.lengthSqr() >= MOVEMENT_EPSILON * MOVEMENT_EPSILON) {
                thrownDirection = direction.normalize();
                thrownTicksRemaining = Mth.clamp(tag.getInt("MooncakeFlightTicks"), 0, JadeRabbitBalance.THROWN_CAKE_LIFETIME);
                thrownExpiresAt = Math.min(tag.getLong("MooncakeFlightUntil"),
                    level().getGameTime() + thrownTicksRemaining);
                double vertical = tag.getDouble("MooncakeFlightYSpeed");
                fallingVelocity = Double.isFinite(vertical) ? Mth.clamp(vertical, -3.0, 1.2) : 0.0;
            }
        }
        nextPlayerHit.clear();
        // AI, persistence and loot settings are applied again after loading, in case saved data
        // changed them.
        setNoAi(true);
        setPersistenceRequired();
        setCanPickUpLoot(false);
        refreshDimensions();
        bossEvent.setName(getDisplayName());
        bossEvent.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0f, 1.0f));
    }
}
