/*
 * Lets a player put a vanilla lead on an entity that LassoManager reports as bound, then drags
 * that entity toward the lead holder each tick. The MARKER flag in the entity's "soldarel:lasso"
 * persistent compound records leads attached here, so release drops only those. Dragging goes
 * through moveBound, which records the moving entity in a thread-local so authorized can recognise
 * that move while it runs. A dragged player's client is resynced with a teleport, and a connection
 * implementing TeleportGate can make tick and moveBound skip that player.
 */
package com.soldarel.content.lasso;

import com.soldarel.content.ringtoss.RingGame;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class LassoLeadDrag {
    /**
     * Key set when interact attaches a lead; release drops the lead only when it is present.
     */
    public static final String MARKER = "LeadDrag";
    // Entity currently being moved by moveBound on this thread.
    private static final ThreadLocal<LivingEntity> MOVING = new ThreadLocal<>();

    /**
     * True only for the entity whose move call moveBound is running on the current thread; outside
     * that call MOVING holds an outer entity or nothing.
     */
    public static boolean authorized(Entity entity) {
        return MOVING.get() == entity;
    }

    public static boolean attached(LivingEntity target) {
        // Checks leash data rather than isLeashed, so a lead whose holder is not yet resolved
        // still counts as attached.
        return target instanceof Leashable leashable && leashable.getLeashData() != null;
    }

    /**
     * Returns false to leave the event alone when the target is not a living, leashable, bound and
     * alive entity, or the hand does not hold a lead; true means the event was cancelled with a
     * result.
     */
    public static boolean interact(PlayerInteractEvent event, Entity entity) {
        Player player = event.getEntity();
        if (!(entity instanceof LivingEntity target) || !(target instanceof Leashable leashable)
                || !LassoManager.isBound(target) || !target.isAlive()
                || !player.getItemInHand(event.getHand()).is(Items.LEAD)) return false;
        // A failed reach (0.5 extra), sight or build-permission check still cancels with FAIL, so
        // vanilla lead handling never runs on a bound target.
        if (player.isSpectator() || !player.canInteractWithEntity(target, 0.5)
                || !player.hasLineOfSight(target) || !player.level().mayInteract(player, target.blockPosition())) {
            cancel(event, false);
            return true;
        }
        if (!event.getLevel().isClientSide) {
            CompoundTag root = target.getPersistentData()
                    .getCompound("soldarel:lasso");
            // Using a lead again takes it off, but only for the player holding it; anyone else is
            // refused.
            if (attached(target)) {
                if (leashable.getLeashHolder() != player) {
                    cancel(event, false);
                    return true;
                }
                drop(target);
                root.remove(MARKER);
            } else {
                // A riding target can be leashed only when its vehicle is an AbstractHorse and
                // RingGame.loadedPath accepts the vehicle's box inflated by 6 blocks.
                if (target.isPassenger() && !(target.getVehicle() instanceof AbstractHorse)) {
                    cancel(event, false);
                    return true;
                }
                if (target.isPassenger() && !RingGame.loadedPath((ServerLevel) target.level(),
                        target.getVehicle().getBoundingBox().inflate(6))) {
                    cancel(event, false);
                    return true;
                }
                if (target.isPassenger()) root.putBoolean("ManualUnload", true);
                leashable.setLeashedTo(player, true);
                root.putBoolean(MARKER, true);
                // One lead is used up only on attaching; removal gives it back through drop.
                player.getItemInHand(event.getHand()).consume(1, player);
                // For a player target the link packet also goes to that player's own connection.
                syncSelf(target, player);
            }
            target.level().playSound(null, target.blockPosition(), SoundEvents.LEASH_KNOT_PLACE, SoundSource.PLAYERS, .7F, 1);
        }
        // Reached on the client too, so both sides cancel with a success result.
        cancel(event, true);
        return true;
    }

    private static void cancel(PlayerInteractEvent event, boolean success) {
        InteractionResult result = success ? InteractionResult.sidedSuccess(event.getLevel().isClientSide)
                : InteractionResult.FAIL;
        // Only EntityInteract and EntityInteractSpecific are cancelled; other event types pass
        // through untouched.
        if (event instanceof PlayerInteractEvent.EntityInteract entityEvent) {
            entityEvent.setCanceled(true);
            entityEvent.setCancellationResult(result);
        } else if (event instanceof PlayerInteractEvent.EntityInteractSpecific specificEvent) {
            specificEvent.setCanceled(true);
            specificEvent.setCancellationResult(result);
        }
    }

    public static void release(LivingEntity target) {
        CompoundTag root = target.getPersistentData().getCompound("soldarel:lasso");
        if (root.getBoolean(MARKER)) drop(target);
    }

    private static void syncSelf(LivingEntity target, Entity holder) {
        if (target instanceof ServerPlayer player)
            player.connection.send(new ClientboundSetEntityLinkPacket(target, holder));
    }

    public static void drop(LivingEntity target) {
        // Does nothing without leash data or on the client; a lead whose holder is not resolved is
        // cleared by hand, drops a lead item and broadcasts the unlink that dropLeash would
        // otherwise send.
        if (!(target instanceof Leashable leashable) || leashable.getLeashData() == null || target.level().isClientSide) return;
        if (leashable.isLeashed()) leashable.dropLeash(true, true);
        else {
            leashable.setLeashData(null);
            if (target instanceof Mob mob) mob.clearRestriction();
            target.spawnAtLocation(Items.LEAD);
            if (target.level() instanceof ServerLevel level)
                level.getChunkSource().broadcast(target, new ClientboundSetEntityLinkPacket(target, null));
        }
        syncSelf(target, null);
    }

    public static void tick(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level) || !(target instanceof Leashable)) return;
        CompoundTag root = target.getPersistentData().getCompound("soldarel:lasso");
        Leashable leashed = (Leashable) target;
        // With the lead gone by any means, the stale marker is cleared.
        if (leashed.getLeashData() == null) {
            root.remove(MARKER);
            return;
        }
        Entity holder = leashed.getLeashHolder();
        // An unresolved holder skips the tick without dropping the lead.
        if (holder == null) return;
        // The lead breaks on a dead holder, another level, a spectating player, or more than 10
        // blocks apart (100 is the squared distance).
        if (!holder.isAlive() || holder.level() != level || holder instanceof Player player && player.isSpectator()
                || target.distanceToSqr(holder) > 100) {
            drop(target);
            root.remove(MARKER);
            return;
        }
        // A riding target loses the lead here even though interact allowed it while on a horse.
        if (target.isPassenger()) {
            drop(target);
            root.remove(MARKER);
            return;
        }
        if (holder instanceof LivingEntity living && LassoManager.isBound(living)) return;
        if (target instanceof ServerPlayer player && player.connection instanceof TeleportGate gate
                && gate.soldarel$awaitingLeadTeleport()) return;
        Vec3 delta = holder.position().subtract(target.position());
        double horizontal = delta.horizontalDistance();
        // The first 2.5 horizontal blocks are slack; beyond that the step grows by 0.18 per block
        // up to 0.3, so 3.5 blocks gives 0.18 and anything past about 4.17 gives 0.3, with the
        // vertical part zeroed.
        if (horizontal <= 2.5) return;
        Vec3 step = delta.multiply(1, 0, 1).normalize()
                .scale(Math.min(.3, (horizontal - 2.5) * .18));
        AABB swept = target.getBoundingBox().expandTowards(step).inflate(.01D);
        if (!LassoManager.loadedRopePath(level, swept)) return;
        // A target stuck against a wall on the ground, with the holder more than 0.3 above, gets
        // an upward velocity of 0.42 so the drag can lift it over.
        if (target.horizontalCollision && target.onGround() && delta.y > .3) target.setDeltaMovement(0, .42, 0);
        moveBound(target, step);
    }

    public static boolean moveBound(LivingEntity target, Vec3 movement) {
        // Refuses off the server, for unbound targets, for non-finite moves, for moves longer than
        // 2 blocks (squared length 4), and when the swept box reaches unloaded rope path.
        if (!(target.level() instanceof ServerLevel level) || !LassoManager.isBound(target)
                || !Double.isFinite(movement.lengthSqr()) || movement.lengthSqr() > 4
                || !LassoManager.loadedRopePath(level, target.getBoundingBox().expandTowards(movement).inflate(.01D)))
            return false;
        if (target instanceof ServerPlayer player && player.connection instanceof TeleportGate gate
                && gate.soldarel$awaitingLeadTeleport()) return false;
        // The outer value is saved and put back in finally, so nested calls restore the entity
        // that was already moving instead of clearing it.
        LivingEntity outer = MOVING.get();
        MOVING.set(target);
        Vec3 from = target.position();
        try {
            target.move(MoverType.SELF, movement);
        } finally {
            if (outer == null) MOVING.remove();
            else MOVING.set(outer);
        }
        // Horizontal velocity is zeroed so the drag does not carry on as momentum; vertical
        // velocity is kept for gravity and the hop.
        target.setDeltaMovement(0, target.getDeltaMovement().y, 0);
        // The server moved a player itself, so the client gets a teleport whenever the position
        // changed by more than 0.0001 blocks (1.0E-8 squared).
        if (target instanceof ServerPlayer player && target.position().distanceToSqr(from) > 1.0E-8)
            player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        return true;
    }

    public interface TeleportGate {
        /**
         * Checked on a player's connection by tick and moveBound; true makes both leave that
         * player in place.
         */
        boolean soldarel$awaitingLeadTeleport();
    }

    private LassoLeadDrag() {}
}
