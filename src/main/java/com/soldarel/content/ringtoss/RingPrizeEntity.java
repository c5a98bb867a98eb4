/*
 * Turns a prize into an item entity that flies toward one recipient player and then settles into
 * an ordinary dropped item that only that player can collect. fromFrame and fromItem build the
 * entity and call startFlight, and tick steers it each server tick until it delivers, times out or
 * hits an unloaded path. The flying flag is synced to clients, and the recipient and tick counter
 * are saved so a flight survives reloading.
 */
package com.soldarel.content.ringtoss;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RingPrizeEntity extends ItemEntity {
    /**
     * Synced so that client copies agree with the server in hurt and fireImmune, and so they skip
     * movement simulation during flight.
     */
    private static final EntityDataAccessor<Boolean> FLYING =
            SynchedEntityData.defineId(RingPrizeEntity.class, EntityDataSerializers.BOOLEAN);
    private @Nullable UUID recipient;
    /**
     * One counter serves both the ticks spent waiting for an absent recipient and the ticks spent
     * flying. Waiting ticks therefore shorten the later flight budget.
     */
    private int flightTicks;

    public RingPrizeEntity(EntityType<? extends RingPrizeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FLYING, false);
    }

    public static RingPrizeEntity fromFrame(ServerLevel level, ItemFrame frame, ServerPlayer player,
                                           ItemStack stack) {
        RingPrizeEntity entity = new RingPrizeEntity(RingContent.PRIZE.get(), level);
        entity.setPos(frame.position());
        entity.setItem(stack.copy());
        entity.lifespan = stack.getEntityLifespan(level);
        entity.startFlight(player);
        return entity;
    }

    public static RingPrizeEntity fromItem(ServerLevel level, ItemEntity original,
                                          ServerPlayer player) {
        RingPrizeEntity entity = new RingPrizeEntity(RingContent.PRIZE.get(), level);
        CompoundTag tag = original.saveWithoutId(new CompoundTag());
        // The copied tag would carry the original entity's UUID, so it is replaced with this
        // entity's own UUID before load.
        tag.putUUID("UUID", entity.getUUID());
        // load restores the copied item, position and motion. startFlight then runs afterwards to
        // override the gravity and physics settings that were loaded.
        entity.load(tag);
        entity.startFlight(player);
        return entity;
    }

    private void startFlight(ServerPlayer player) {
        recipient = player.getUUID();
        setTarget(recipient);
        flightTicks = 0;
        getEntityData().set(FLYING, true);
        setGlowingTag(true);
        setNoGravity(true);
        // With physics off, tick moves the entity by setting its position directly.
        noPhysics = true;
        // The never-pickup delay keeps the inherited pickup rules from applying. Items reach
        // players only through deliver.
        setNeverPickUp();
        setDeltaMovement(0, 0.1, 0);
    }

    public boolean isFlying() {
        return getEntityData().get(FLYING);
    }

    public @Nullable UUID recipientId() {
        return recipient;
    }

    private void settle() {
        getEntityData().set(FLYING, false);
        setNoGravity(false);
        noPhysics = false;
        setNeverPickUp();
        setDeltaMovement(Vec3.ZERO);
        // hasImpulse pushes the stopped motion to clients. The recipient is kept, so after
        // settling only that player can collect the item, through playerTouch.
        hasImpulse = true;
    }

    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            if (!level().isClientSide) discard();
            return;
        }
        if (level().isClientSide) {
            // Clients only run base ticking and take movement from the server.
            baseTick();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        if (!RingGame.loadedPath(level, getBoundingBox().inflate(0.05))) return; // frozen
        if (!isFlying()) {
            if (!RingGame.loadedPath(level,
                    getBoundingBox().expandTowards(getDeltaMovement().add(0, -0.04, 0)).inflate(0.1))) {
                setDeltaMovement(Vec3.ZERO);
                return;
            }
            super.tick();
            return;
        }
        baseTick();
        // baseTick can discard the entity, for example in the void, so the flight stops here.
        if (isRemoved() || !isFlying()) return;
        ServerPlayer player = recipient == null ? null
                : level.getServer().getPlayerList().getPlayer(recipient);
        if (player == null || player.serverLevel() != level || !player.isAlive() || player.isSpectator()) {
            // An absent, dead or spectating recipient leaves the item hovering until 100 ticks
            // have been counted.
            if (++flightTicks >= 100) settle();
            return;
        }
        Vec3 toward = player.position().add(0, 0.75, 0).subtract(position());
        // The target point is 0.75 above the player's feet, and delivery starts once the entity is
        // within 1 block of it.
        if (toward.lengthSqr() < 1.0) {
            deliver(player);
            // When the inventory could not take everything, the leftover item drops as a normal
            // collectable item.
            if (!isRemoved()) settle();
            return;
        }
        // Speed is 0.18 + 0.012 per counted tick, capped at 0.7. At tick 1 it is 0.192, at tick 43
        // it is 0.696, and from tick 44 it stays at 0.7.
        Vec3 velocity = toward.normalize().scale(Math.min(0.7, 0.18 + (++flightTicks) * 0.012));
        if (!RingGame.loadedPath(level, getBoundingBox().expandTowards(velocity).inflate(0.05))) {
            settle();
            return;
        }
        setDeltaMovement(velocity);
        // The entity is moved by hand because noPhysics is on. The delta movement is set as well
        // so clients can follow the motion.
        setPos(position().add(velocity));
        hasImpulse = true;
        // Even while the target is still in range, the item settles after 200 counted ticks.
        if (flightTicks >= 200) settle();
    }

    private void deliver(Player player) {
        if (recipient == null || !recipient.equals(player.getUUID())
                || player.isSpectator() || !player.isAlive()) return;
        ItemStack remaining = getItem().copy();
        Item item = remaining.getItem();
        // Whatever count is left in the copy after the insert is stored back on the entity, and
        // the entity is discarded once that count reaches zero.
        int added = RingGame.insert(player, remaining);
        if (added > 0) {
            player.take(this, added);
            player.awardStat(Stats.ITEM_PICKED_UP.get(item), added);
            player.onItemPickup(this);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.4f, 1.25f);
        }
        setItem(remaining);
        if (remaining.isEmpty()) discard();
    }

    @Override
    public void playerTouch(Player player) {
        // A flying prize is collected only through the proximity check in tick, and after it
        // settles only the recipient can pick it up by touch.
        if (level().isClientSide || isFlying() || recipient == null
                || !recipient.equals(player.getUUID())) return;
        deliver(player);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A prize in flight cannot be damaged or burned up.
        return isFlying() ? false : super.hurt(source, amount);
    }

    @Override
    public boolean fireImmune() {
        return isFlying() || super.fireImmune();
    }

    @Override
    public boolean canUsePortal(boolean intentional) {
        // Portals are always refused, so the recipient lookup never has to cross into another
        // level.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (recipient != null) tag.putUUID("RingRecipient", recipient);
        tag.putBoolean("RingFlying", isFlying());
        tag.putInt("RingFlightTicks", flightTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        recipient = tag.hasUUID("RingRecipient") ? tag.getUUID("RingRecipient") : null;
        // Negative saved counts are clamped to zero so the speed formula and the timeouts start
        // from a valid value.
        flightTicks = Math.max(0, tag.getInt("RingFlightTicks"));
        // A saved flight with no recipient loads as settled. Gravity and physics then follow the
        // restored flight state.
        getEntityData().set(FLYING, tag.getBoolean("RingFlying") && recipient != null);
        if (recipient != null) setTarget(recipient);
        setNoGravity(isFlying());
        noPhysics = isFlying();
        setNeverPickUp();
    }
}
