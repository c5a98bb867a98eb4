/*
 * Runs a thrown ring on the server. Each tick it moves under its own drag and gravity, sweeps
 * ahead for the nearest block or entity, and rebounds until it comes to rest. With Loyalty it
 * flies back to the thrower after a hit. A ring can catch one prize from an item frame or a
 * dropped item through RingGame. A player takes the ring back by using or hitting it, or by being
 * close when it returns. The ring's state byte is synced to clients, which re-derive the on-ground
 * and no-physics flags from it, and every other field is kept only on the server and in save data.
 */
package com.soldarel.content.ringtoss;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public final class ThrownRing extends ThrowableItemProjectile {
    /**
     * The state values must stay contiguous from zero, because readAdditionalSaveData clamps a
     * saved byte to the range 0 to RETURNING.
     */
    public static final byte FLYING = 0;
    public static final byte GROUNDED = 1;
    public static final byte BOUNCING = 2;
    public static final byte RETURNING = 3;
    /**
     * 6000 ticks, which is five minutes at the standard 20 ticks per second; after that the ring
     * is emptied and removed.
     */
    public static final int LIFETIME_TICKS = 20 * 300;

    /**
     * The only ring field that clients see; onSyncedDataUpdated turns it back into the grounded
     * and no-physics flags.
     */
    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.defineId(ThrownRing.class, EntityDataSerializers.BYTE);

    /**
     * Kept apart from the owner so it survives save and load; it is used to find the thrower, to
     * skip the thrower in canHitEntity, and to decide whether a loaded ring is valid.
     */
    @Nullable private UUID throwerId;
    /**
     * While collisionCooldown is above zero, canHitEntity rejects this entity, so one contact does
     * not register on consecutive ticks.
     */
    @Nullable private UUID recentTarget;
    /**
     * The item frame a grounded ring is resting on; while that frame still holds an item, the ring
     * stays grounded even with no block below it.
     */
    @Nullable private UUID groundedFrame;
    private int collisionCooldown;
    /**
     * Set to 4 on every hit or bounce; a Loyalty return only starts once it counts down to zero.
     */
    private int returnDelay;
    /**
     * Counts every bounce; from the fifth on, a bounce off a floor grounds the ring whatever its
     * speed.
     */
    private int bounces;
    /**
     * Advanced before the loadedPath check in tick, so a ring that is frozen there still ages and
     * expires.
     */
    private int age;
    private int impactSoundCooldown;
    private boolean hitSomething;
    private boolean caught;
    /**
     * False makes the next server tick discard the ring; it is cleared before each removal so the
     * item cannot be handed out twice.
     */
    private boolean validPayload;
    /**
     * The last position inside the build height range, used by recoverFromVoid.
     */
    private Vec3 lastSafe;

    public ThrownRing(EntityType<? extends ThrownRing> type, Level level) {
        super(type, level);
    }

    /**
     * Holds a single copy of the given stack, starting just below the thrower's eyes; validPayload
     * is decided from that same stack, so a non-ring stack is discarded on the first tick.
     */
    public ThrownRing(ServerLevel level, Player thrower, ItemStack ring) {
        this(RingContent.PROJECTILE.get(), level);
        setOwner(thrower);
        throwerId = thrower.getUUID();
        setItem(ring.copyWithCount(1));
        validPayload = RingContent.isRing(ring);
        setPos(thrower.getX(), thrower.getEyeY() - 0.15, thrower.getZ());
        lastSafe = position();
    }

    @Override
    protected Item getDefaultItem() {
        return RingContent.BLUE.get();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, FLYING);
    }

    public byte state() {
        return getEntityData().get(STATE);
    }

    public boolean isGrounded() {
        return state() == GROUNDED;
    }

    public boolean isReturning() {
        return state() == RETURNING;
    }

    public boolean hasCaughtPrize() {
        return caught;
    }

    public int remainingLifetime() {
        return Math.max(0, LIFETIME_TICKS - age);
    }

    @Nullable
    public UUID throwerId() {
        return throwerId;
    }

    /**
     * Only used on the server; the flags set here match what onSyncedDataUpdated sets on clients.
     * noPhysics lets a returning ring pass through blocks, and hasImpulse pushes the change out
     * promptly.
     */
    private void state(byte state) {
        getEntityData().set(STATE, state);
        setOnGround(state == GROUNDED);
        noPhysics = state == RETURNING;
        hasImpulse = true;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (STATE.equals(key)) {
            setOnGround(isGrounded());
            noPhysics = isReturning();
        }
    }

    /**
     * The Loyalty level on the ring, capped at 3; tickReturn turns it into a speed of 0.35 + 0.15
     * × level, so level 3 gives 0.8 blocks per tick.
     */
    public int loyaltyLevel() {
        Holder.Reference<Enchantment> loyalty = registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.LOYALTY);
        return Mth.clamp(getItem().getEnchantmentLevel(loyalty), 0, 3);
    }

    /**
     * Null when the thrower is offline, in another level, dead or spectating; each of these stops
     * a return and any prize catch.
     */
    @Nullable
    private ServerPlayer thrower(ServerLevel level) {
        ServerPlayer player = throwerId == null ? null
                : level.getServer().getPlayerList().getPlayer(throwerId);
        if (player == null || player.serverLevel() != level || !player.isAlive() || player.isSpectator()) {
            return null;
        }
        return player;
    }

    /**
     * Clients only run baseTick and rely on synced state and motion. On the server the order is:
     * validity, expiry, loaded area, void recovery, cooldowns, return, grounded support check,
     * then flight.
     */
    @Override
    public void tick() {
        if (level().isClientSide) {
            baseTick();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        if (!validPayload || getItem().isEmpty()) {
            discard();
            return;
        }
        if (++age >= LIFETIME_TICKS) {
            setItem(ItemStack.EMPTY);
            validPayload = false;
            discard();
            return;
        }
        // When loadedPath returns false the tick ends here, leaving position and velocity
        // untouched.
        if (!RingGame.loadedPath(level, getBoundingBox().inflate(0.1))) {
            return;
        }
        baseTick();
        if (isRemoved()) {
            return;
        }
        // Only positions from one block above the floor up to 16 above the ceiling count as safe.
        if (getY() >= level.getMinBuildHeight() + 1 && getY() < level.getMaxBuildHeight() + 16) {
            lastSafe = position();
        }
        if (getY() < level.getMinBuildHeight() - 16) {
            recoverFromVoid();
            return;
        }
        if (collisionCooldown > 0) {
            collisionCooldown--;
        }
        if (impactSoundCooldown > 0) {
            impactSoundCooldown--;
        }
        if (returnDelay > 0) {
            returnDelay--;
        }
        // A return needs an earlier hit, an expired delay, Loyalty, and a thrower who can be
        // reached.
        if (hitSomething && returnDelay == 0 && loyaltyLevel() > 0 && thrower(level) != null) {
            state(RETURNING);
        }
        if (isReturning()) {
            tickReturn(level);
            return;
        }
        if (isGrounded()) {
            // A resting ring only rechecks its support every 10 ticks.
            if (Math.floorMod(tickCount + getId(), 10) != 0) {
                return;
            }
            // Stays grounded while a live frame that still holds an item touches the box moved
            // 0.06 down.
            if (groundedFrame != null && level.getEntity(groundedFrame) instanceof ItemFrame frame
                    && frame.isAlive()
                    && !frame.getItem().isEmpty()
                    && getBoundingBox().move(0.0, -0.06, 0.0)
                            .inflate(0.01)
                            .intersects(frame.getBoundingBox())) {
                return;
            }
            groundedFrame = null;
            // Any block or entity collision just below keeps the ring resting; with nothing
            // beneath it, it starts falling again.
            if (!level.noCollision(this, getBoundingBox().move(0.0, -0.06, 0.0))) {
                return;
            }
            state(FLYING);
        }
        // Air keeps 98.5% of the speed and water 80%, then gravity removes 0.045; a ring at rest
        // in air has a y speed of -0.045 after one tick.
        Vec3 velocity = getDeltaMovement()
                .scale(isInWater() ? 0.80 : 0.985)
                .add(0.0, -0.045, 0.0);
        // Caps the speed at 3 blocks per tick: a squared length above 9 is scaled back to length
        // 3.
        if (velocity.lengthSqr() > 9.0) {
            velocity = velocity.normalize().scale(3.0);
        }
        // The sweep box covers the whole step, so hits are found even at speeds larger than the
        // ring itself.
        AABB sweep = getBoundingBox().expandTowards(velocity).inflate(0.1);
        if (!RingGame.loadedPath(level, sweep)) {
            setDeltaMovement(Vec3.ZERO);
            state(GROUNDED);
            return;
        }
        setDeltaMovement(velocity);
        HitResult hit = sweep(level, velocity, sweep);
        // If the NeoForge impact event is cancelled, the hit is ignored and the ring moves
        // normally below.
        if (hit.getType() != HitResult.Type.MISS
                && !EventHooks.onProjectileImpact(this, hit)) {
            // Sweep points are at mid-height, so half the box height is subtracted to get the
            // entity's feet position.
            setPos(hit.getLocation().add(0.0, -getBbHeight() * 0.5, 0.0));
            if (hit instanceof EntityHitResult entityHit) {
                onHitEntity(entityHit);
            } else if (hit instanceof BlockHitResult blockHit) {
                onHitBlock(blockHit);
            }
            updateRotation();
            return;
        }
        Vec3 before = position();
        move(MoverType.SELF, velocity);
        Vec3 moved = position().subtract(before);
        // A shortened move on an axis means a collision on that axis.
        if (Math.abs(moved.y - velocity.y) > 1.0e-5) {
            // Vertical is checked first, so a corner collision counts as floor or ceiling. Falling
            // (y below 0) means the ring hit the up face of a floor.
            bounce(velocity.y < 0 ? Direction.UP : Direction.DOWN);
        } else if (Math.abs(moved.x - velocity.x) > 1.0e-5) {
            bounce(velocity.x > 0 ? Direction.WEST : Direction.EAST);
        } else if (Math.abs(moved.z - velocity.z) > 1.0e-5) {
            bounce(velocity.z > 0 ? Direction.NORTH : Direction.SOUTH);
        }
        updateRotation();
    }

    /**
     * Leaves out prize entities and empty stacks, so a prize the ring already made cannot be hit
     * again.
     */
    public List<ItemEntity> getPickableItemEntities(AABB box) {
        return level().getEntitiesOfClass(ItemEntity.class, box,
                item -> item.isAlive() && !(item instanceof RingPrizeEntity)
                        && !item.getItem().isEmpty());
    }

    /**
     * Traces from the ring's centre to the first block collider, then checks entities only up to
     * that point. Each entity box is grown by half the ring's size, so a ray stands in for the
     * whole ring. The closest point wins, an entity wins a tie with the block, and a start point
     * already inside a box counts as distance zero.
     */
    private HitResult sweep(ServerLevel level, Vec3 velocity, AABB box) {
        Vec3 start = position().add(0.0, getBbHeight() * 0.5, 0.0);
        Vec3 end = start.add(velocity);
        BlockHitResult block = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 blockEnd = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        double best = start.distanceToSqr(blockEnd);
        EntityHitResult entity = null;
        List<Entity> candidates = new ArrayList<>(
                level.getEntities(this, box, e -> !(e instanceof ItemEntity) && canHitEntity(e)));
        candidates.addAll(getPickableItemEntities(box));
        for (Entity candidate : candidates) {
            if (!canHitEntity(candidate)) {
                continue;
            }
            AABB aabb = candidate.getBoundingBox().inflate(
                    getBbWidth() * 0.5, getBbHeight() * 0.5 + 0.04, getBbWidth() * 0.5);
            Optional<Vec3> point = aabb.contains(start) ? Optional.of(start) : aabb.clip(start, blockEnd);
            if (point.isEmpty()) continue;
            double d = start.distanceToSqr(point.get());
            if (d <= best) {
                best = d;
                entity = new EntityHitResult(candidate, point.get());
            }
        }
        return entity == null ? block : entity;
    }

    /**
     * The thrower, other rings, prize entities, empty frames and the recent target during its
     * cooldown can never be hit. Anything else must be living, a frame, an item entity, or
     * pickable.
     */
    protected boolean canHitEntity(Entity candidate) {
        return candidate.isAlive()
                && !candidate.isSpectator()
                && !candidate.getUUID().equals(throwerId)
                && !(candidate instanceof ThrownRing)
                && !(candidate instanceof RingPrizeEntity)
                && (!(candidate instanceof ItemFrame frame) || !frame.getItem().isEmpty())
                && (collisionCooldown <= 0 || !candidate.getUUID().equals(recentTarget))
                && (candidate instanceof LivingEntity
                        || candidate instanceof ItemFrame
                        || candidate instanceof ItemEntity
                        || candidate.isPickable());
    }

    /**
     * Each entity hit starts the return delay and the repeat-hit cooldown. The code then picks one
     * outcome: a prize catch, landing on top of a frame, or a rebound that also pushes living
     * targets.
     */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Entity target = result.getEntity();
        hitSomething = true;
        returnDelay = 4;
        recentTarget = target.getUUID();
        collisionCooldown = 8;
        ServerPlayer player;
        boolean prize = false;
        // A ring catches at most one prize, and only while its thrower can be found.
        if (!caught && (player = thrower(level)) != null) {
            if (target instanceof ItemFrame frame) {
                prize = RingGame.catchFrame(player, getItem(), frame);
            } else if (target instanceof ItemEntity item) {
                prize = RingGame.catchItem(player, getItem(), item);
            }
        }
        if (prize) {
            caught = true;
            // After a catch the ring only lifts 0.025 and makes no impact sound.
            setDeltaMovement(0.0, 0.025, 0.0);
            state(BOUNCING);
            return;
        }
        // A falling ring that meets a frame within 0.04 of its top is placed just above it and
        // bounced off it like a floor.
        if (target instanceof ItemFrame frame && getDeltaMovement().y <= 0.0
                && getY() >= frame.getBoundingBox().maxY - 0.04) {
            setPos(getX(), frame.getBoundingBox().maxY + 0.005, getZ());
            bounce(Direction.UP);
            if (isGrounded()) {
                // Remembered only if that bounce grounded the ring, so the support check in tick
                // can rely on the frame.
                groundedFrame = frame.getUUID();
            }
            return;
        }
        if (target instanceof LivingEntity living) {
            Vec3 push = getDeltaMovement().multiply(1.0, 0.0, 1.0).normalize();
            // The push scales with 1 minus knockback resistance: resistance 0.6 gives 0.22 × 0.4 =
            // 0.088.
            double resistance = 1.0 - living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
            double strength = 0.22 * resistance;
            living.push(push.x * strength, 0.0, push.z * strength);
            living.hasImpulse = true;
            if (living instanceof ServerPlayer other) {
                // Sends the new motion straight to the pushed player's client.
                other.connection.send(new ClientboundSetEntityMotionPacket(other));
            }
        }
        // Rebounds at 38% speed in the opposite direction plus a small lift: (0.5, 0, 0) becomes
        // (-0.19, 0.06, 0).
        setDeltaMovement(getDeltaMovement().scale(-0.38).add(0.0, 0.06, 0.0));
        state(BOUNCING);
        impactSound();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // Moves the ring out of the face by half its size along the face's axis plus 0.025, so the
        // next sweep does not start inside the block.
        Vec3 normal = Vec3.atLowerCornerOf(result.getDirection().getNormal());
        double separation = result.getDirection().getAxis() == Direction.Axis.Y
                ? getBbHeight() * 0.5 : getBbWidth() * 0.5;
        setPos(position().add(normal.scale(separation + 0.025)));
        bounce(result.getDirection());
    }

    /**
     * A mirror reflection, v - 2(v·n)n, damped to 38%. For v = (0.4, -1, 0) and n = (0, 1, 0): v·n
     * = -1, reflected (0.4, 1, 0), result (0.152, 0.38, 0).
     */
    public static Vec3 reflectedVelocity(Vec3 velocity, Vec3 normal) {
        return velocity.subtract(normal.scale(2.0 * velocity.dot(normal))).scale(0.38);
    }

    private void bounce(Direction side) {
        hitSomething = true;
        returnDelay = 4;
        bounces++;
        Vec3 reflected = reflectedVelocity(getDeltaMovement(),
                Vec3.atLowerCornerOf(side.getNormal()));
        // Only floor bounces can ground the ring. Landing at y = -0.15 gives 0.057, which is below
        // 0.07, so it stops; walls and ceilings always bounce.
        if (side == Direction.UP && (Math.abs(reflected.y) < 0.07 || bounces >= 5)) {
            setDeltaMovement(Vec3.ZERO);
            state(GROUNDED);
        } else {
            setDeltaMovement(reflected);
            state(BOUNCING);
        }
        impactSound();
    }

    private void impactSound() {
        // At most one impact sound every 8 ticks, however many contacts a bounce sequence
        // produces.
        if (impactSoundCooldown > 0) return;
        impactSoundCooldown = 8;
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.BAMBOO_WOOD_HIT,
                SoundSource.PLAYERS, 0.35f, 1.6f);
    }

    /**
     * Flies straight at a point 0.7 above the thrower's feet. Within one block it tries a
     * retrieval; if that fails, it grounds and clears hitSomething, so it does not start returning
     * again at once.
     */
    private void tickReturn(ServerLevel level) {
        ServerPlayer player = thrower(level);
        if (player == null) {
            state(GROUNDED);
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        Vec3 toward = player.position().add(0.0, 0.7, 0.0).subtract(position());
        if (toward.lengthSqr() < 1.0) {
            if (!tryRetrieve(player)) {
                hitSomething = false;
                state(GROUNDED);
                setDeltaMovement(Vec3.ZERO);
            }
            return;
        }
        // Speed is the Loyalty cap or the remaining distance, whichever is smaller, so the ring
        // does not overshoot.
        Vec3 velocity = toward.normalize().scale(Math.min(toward.length(), 0.35 + loyaltyLevel() * 0.15));
        if (!RingGame.loadedPath(level, getBoundingBox().expandTowards(velocity).inflate(0.1))) {
            state(GROUNDED);
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        setDeltaMovement(velocity);
        // Moved with setPos rather than move, so no collision applies while returning.
        setPos(position().add(velocity));
        updateRotation();
        hasImpulse = true;
    }

    /**
     * Works only on the server, for a live, non-spectating player in the same level who is within
     * reach plus 0.5. The ring is removed only when RingGame.insert accepts some of the copied
     * stack; otherwise it stays where it is.
     */
    public boolean tryRetrieve(Player player) {
        if (level().isClientSide || isRemoved() || !validPayload || !player.isAlive()
                || player.isSpectator() || player.level() != level()
                || !player.canInteractWithEntity(this, 0.5)) {
            return false;
        }
        ItemStack stack = getItem().copy();
        int accepted = RingGame.insert(player, stack);
        if (accepted == 0) {
            return false;
        }
        setItem(ItemStack.EMPTY);
        validPayload = false;
        discard();
        level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.35f, 1.2f);
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        return tryRetrieve(player) ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /**
     * Pickable with a zero pick radius, so players can aim at the ring to use or hit it.
     */
    @Override public boolean isPickable() { return true; }
    @Override public float getPickRadius() { return 0.0f; }
    @Override public boolean isAttackable() { return true; }

    /**
     * Takes no damage. A direct attack by a player only attempts a retrieval, and returns true
     * only if that succeeds.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return source.getDirectEntity() instanceof Player player
                && source.getEntity() == player
                && tryRetrieve(player);
    }

    @Override
    public boolean skipAttackInteraction(Entity entity) {
        if (entity instanceof Player player && !level().isClientSide) {
            tryRetrieve(player);
        }
        return true;
    }

    @Override public boolean fireImmune() { return true; }
    @Override public boolean canUsePortal(boolean accessor) { return false; }

    @Override
    protected void onBelowWorld() {
        recoverFromVoid();
    }

    /**
     * Falls back to the floor at the current x and z when there is no safe spot, and only
     * teleports if that chunk is loaded. Setting hitSomething lets a Loyalty ring come back from
     * the void.
     */
    private void recoverFromVoid() {
        if (level().isClientSide) return;
        Vec3 safe = lastSafe != null ? lastSafe : new Vec3(getX(), level().getMinBuildHeight() + 1, getZ());
        if (((ServerLevel) level()).hasChunkAt(BlockPos.containing(safe))) {
            setPos(safe);
        }
        setDeltaMovement(Vec3.ZERO);
        hitSomething = true;
        state(GROUNDED);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Optional fields are written only when set; readAdditionalSaveData gives missing ones
        // default values.
        if (throwerId != null) tag.putUUID("RingThrower", throwerId);
        if (recentTarget != null) tag.putUUID("RingRecentTarget", recentTarget);
        if (groundedFrame != null) tag.putUUID("RingGroundedFrame", groundedFrame);
        tag.putByte("RingState", state());
        tag.putBoolean("RingHit", hitSomething);
        tag.putBoolean("RingCaught", caught);
        tag.putInt("RingBounces", bounces);
        tag.putInt("RingAge", age);
        tag.putInt("RingCollisionCooldown", collisionCooldown);
        tag.putInt("RingReturnDelay", returnDelay);
        tag.putInt("RingImpactSoundCooldown", impactSoundCooldown);
        if (lastSafe != null) {
            tag.putDouble("RingSafeX", lastSafe.x);
            tag.putDouble("RingSafeY", lastSafe.y);
            tag.putDouble("RingSafeZ", lastSafe.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Falls back to the projectile's Owner tag when the ring's own key is missing.
        throwerId = tag.hasUUID("RingThrower") ? tag.getUUID("RingThrower")
                : tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        recentTarget = tag.hasUUID("RingRecentTarget") ? tag.getUUID("RingRecentTarget") : null;
        groundedFrame = tag.hasUUID("RingGroundedFrame") ? tag.getUUID("RingGroundedFrame") : null;
        ItemStack stored = tag.contains("Item", 10)
                ? ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        // A save without a ring item or a thrower gives an invalid payload, so the next server
        // tick discards the ring.
        validPayload = RingContent.isRing(stored) && !stored.isEmpty() && throwerId != null;
        setItem(validPayload ? stored.copyWithCount(1) : ItemStack.EMPTY);
        // Goes through the state setter so the grounded and no-physics flags match the restored
        // state.
        state((byte) Mth.clamp(tag.getByte("RingState"), 0, RETURNING));
        hitSomething = tag.getBoolean("RingHit");
        caught = tag.getBoolean("RingCaught");
        // Each counter is clamped to the range its own code uses, so edited or damaged saves
        // cannot push cooldowns or age out of range.
        bounces = Mth.clamp(tag.getInt("RingBounces"), 0, 100);
        age = Mth.clamp(tag.getInt("RingAge"), 0, LIFETIME_TICKS);
        collisionCooldown = Mth.clamp(tag.getInt("RingCollisionCooldown"), 0, 8);
        returnDelay = Mth.clamp(tag.getInt("RingReturnDelay"), 0, 4);
        impactSoundCooldown = Mth.clamp(tag.getInt("RingImpactSoundCooldown"), 0, 8);
        // Without saved safe coordinates, the loaded position is used as the safe spot.
        lastSafe = tag.contains("RingSafeX")
                ? new Vec3(tag.getDouble("RingSafeX"), tag.getDouble("RingSafeY"), tag.getDouble("RingSafeZ"))
                : position();
    }
}
