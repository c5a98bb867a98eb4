/*
 * Runs a short horizontal dash on the server for morphed players and empowered silverfish. A dash
 * begins either from a client request or from a mob that has a target, and is stored as a Run
 * keyed by UUID. The post-tick handler then moves the entity by at most SPEED per game tick, while
 * the pre-tick handler cancels the entity's own motion. Each step sweeps for living victims and
 * damages each of them once per run. Each end of a run goes through stop(), and both start and
 * stop send a state payload to watching clients.
 */
package com.soldarel.content.vermin;

import com.soldarel.content.lasso.LassoManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "soldarel")
public final class VerminDash {
    /**
     * spin() calls this only on entities that implement it; any other entity is skipped without
     * effect.
     */
    public interface SpinAccess { void soldarel$verminSpin(boolean spinning); }
    /**
     * Persistent-data compound that holds both the "ReadyAt" cooldown tick and the "Impaling"
     * empowerment.
     */
    private static final String DATA = "soldarel:vermin_dash";
    /**
     * Blocks moved per tick, so a run takes distance / SPEED ticks, rounded up.
     */
    public static final double SPEED = 0.8D;
    /**
     * Active server-side runs keyed by entity UUID; start() refuses new runs once 128 exist.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    // Marks the victim and source of the dash damage currently being dealt on this thread.
    private static final ThreadLocal<Contact> CONTACT = new ThreadLocal<>();

    /**
     * Level 1 gives 4 blocks, 2 gives 6, 3 gives 8, and 4 or more gives 10; level 0 or below gives
     * 0.
     */
    public static int distance(int level) { return level <= 0 ? 0 : Math.min(10, 4 + 2 * (Math.min(level, 4) - 1)); }
    /**
     * Damage equals the distance in blocks, so a level 3 dash deals 8.
     */
    public static float damage(int level) { return distance(level); }
    /**
     * On the client this reads the payload cache; on the server it reads RUNS.
     */
    public static boolean active(LivingEntity entity) { return entity.level().isClientSide ? VerminDashPayload.clientActive(entity) : RUNS.containsKey(entity.getUUID()); }
    /**
     * A missing tag reads as ReadyAt 0, so the difference is negative and clamps to 0, meaning
     * ready. The upper bound of 120 matches the cooldown written in start().
     */
    public static int remainingCooldown(LivingEntity entity) { return Math.clamp(entity.getPersistentData().getCompound(DATA).getLong("ReadyAt") - entity.level().getGameTime(), 0, 120); }
    /**
     * Writes into the existing compound so that a stored ReadyAt survives.
     */
    public static void empower(Silverfish fish, int level) { CompoundTag data = fish.getPersistentData().getCompound(DATA); data.putInt("Impaling", Math.clamp(level, 0, 5)); fish.getPersistentData().put(DATA, data); }
    public static int empowerment(Silverfish fish) { return Math.clamp(fish.getPersistentData().getCompound(DATA).getInt("Impaling"), 0, 5); }
    /**
     * Takes the higher of the silverfish's empowerment and the necklace level; the necklace only
     * counts while the morph is active.
     */
    private static int level(LivingEntity entity) { return Math.max(entity instanceof Silverfish fish ? empowerment(fish) : 0, VerminMorph.active(entity) ? Math.clamp(VerminNecklaceEnchantments.impaling(entity), 0, 5) : 0); }
    /**
     * Checked both before a run starts and on every tick of it; players are also excluded while
     * burrowed or bound by a lasso.
     */
    private static boolean eligible(LivingEntity entity) {
        return entity.isAlive() && !entity.isRemoved() && !entity.isSpectator() && !entity.isPassenger() && !entity.isSleeping() && !entity.noPhysics
                && (!(entity instanceof Player player) || !VerminBurrow.active(player) && !LassoManager.isBound(player));
    }

    /**
     * Direction codes outside 0..3, a missing morph or necklace, or a non-finite yaw all reject
     * the request before any vector math runs.
     */
    public static boolean request(ServerPlayer player, int direction) {
        if (direction < 0 || direction > 3 || !VerminMorph.active(player) || !VerminNecklaceContent.worn(player) || !Float.isFinite(player.getYRot())) return false;
        // At yaw 0, forward is (0,0,1) and left is (1,0,0); back and right are these vectors
        // negated.
        double yaw = Math.toRadians(player.getYRot()); Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)); Vec3 left = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        // 0 forward, 1 back, 2 left, 3 right
        return start(player, switch (direction) { case 0 -> forward; case 1 -> forward.scale(-1); case 2 -> left; default -> left.scale(-1); });
    }

    private static boolean start(LivingEntity entity, Vec3 direction) {
        if (!(entity.level() instanceof ServerLevel level) || !level.getServer().isSameThread() || !eligible(entity) || active(entity) || remainingCooldown(entity) > 0 || RUNS.size() >= 128) return false;
        // A direction of nearly zero horizontal length, for example a target straight overhead, is
        // rejected so that it is never normalized.
        int power = level(entity); if (power <= 0 || direction.horizontalDistanceSqr() < 1.0E-4D) return false;
        // Y is dropped before normalizing, so every dash stays horizontal whatever the target's
        // height.
        Vec3 d = new Vec3(direction.x, 0, direction.z).normalize(); Run run = new Run(entity, d, power); RUNS.put(entity.getUUID(), run);
        // The 120-tick cooldown counts from the start of the dash, so it includes the dash itself.
        CompoundTag data = entity.getPersistentData().getCompound(DATA); data.putLong("ReadyAt", level.getGameTime() + 120L); entity.getPersistentData().put(DATA, data);
        // Mob navigation is stopped so that pathing does not steer against the dash.
        entity.setDeltaMovement(Vec3.ZERO); if (entity instanceof Mob mob) mob.getNavigation().stop(); spin(entity, true);
        level.playSound(null, entity.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 0.7F, 1.0F);
        // Planned ticks: level 4 gives ceil(10 / 0.8) = 13, and level 1 gives ceil(4 / 0.8) = 5.
        VerminDashPayload.send(entity, true, d, power, (int) Math.ceil(run.distance / SPEED)); return true;
    }

    public static void spin(LivingEntity entity, boolean on) { if (entity instanceof SpinAccess spin) spin.soldarel$verminSpin(on); }
    /**
     * True only while hit() is inside victim.hurt for this exact victim and source object.
     */
    public static boolean contactDamageAllowed(LivingEntity victim, DamageSource source) { Contact contact = CONTACT.get(); return contact != null && contact.victim == victim && contact.source == source; }

    /**
     * Runs first in the tick and clears velocity, fall distance and mob inputs, so the entity's
     * own movement adds nothing; the dash moves only in after().
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void before(EntityTickEvent.Pre event) { if (event.getEntity() instanceof LivingEntity entity && !entity.level().isClientSide && active(entity)) { entity.setDeltaMovement(Vec3.ZERO); entity.fallDistance = 0; spin(entity, true); if (entity instanceof Mob mob) { mob.setZza(0); mob.setXxa(0); } } }

    /**
     * Runs last in the tick. It either lets an idle mob begin a dash or advances an existing run
     * by one step.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity) || !(entity.level() instanceof ServerLevel level)) return; Run run = RUNS.get(entity.getUUID());
        if (run == null) {
            // Mobs with AI, a dash level and no cooldown dash at their target on their own;
            // morphed, creative and spectator players are not dashed at.
            if (entity instanceof Mob mob && !mob.isNoAi() && level(entity) > 0 && eligible(entity) && remainingCooldown(entity) == 0) {
                LivingEntity target = mob.getTarget(); if (target != null && target.isAlive() && !mob.isAlliedTo(target) && (!(target instanceof Player player) || !player.isCreative() && !player.isSpectator() && !VerminMorph.active(player))) {
                    // 144 is 12 blocks squared; the lower bound of 1 keeps a mob that is already
                    // adjacent from dashing.
                    double distance = entity.distanceToSqr(target); if (distance <= 144.0D && distance > 1.0D && mob.hasLineOfSight(target)) start(entity, target.position().subtract(entity.position()));
                }
            }
            return;
        }
        // lastTick allows only one step per game tick, even if the entity is ticked twice. It
        // starts at Long.MIN_VALUE, so the first tick always passes.
        if (run.lastTick == level.getGameTime()) return; run.lastTick = level.getGameTime();
        // The 24-tick cap is above the longest planned run of 13 ticks, so it only ends runs that
        // stall.
        if (!eligible(entity) || level(entity) == 0 || !run.dimension.equals(level.dimension().location()) || ++run.ticks > 24) { stop(entity); return; }
        // The last step is shortened: at level 4, twelve 0.8 steps cover 9.6, leaving a final step
        // of 0.4.
        double length = Math.min(SPEED, run.distance - run.moved); Vec3 step = run.direction.scale(length); Vec3 before = entity.position(); AABB proposed = entity.getBoundingBox().expandTowards(step);
        // Never dash into chunks that are not loaded.
        for (int x = Mth.floor(proposed.minX) >> 4; x <= Mth.floor(proposed.maxX) >> 4; x++) for (int z = Mth.floor(proposed.minZ) >> 4; z <= Mth.floor(proposed.maxZ) >> 4; z++) if (level.getChunkSource().getChunkNow(x, z) == null) { stop(entity); return; }
        // MoverType.SELF applies block collision. Velocity is cleared again afterwards, and a
        // player's connection is reset to the new position.
        AABB old = entity.getBoundingBox(); entity.move(MoverType.SELF, step); entity.setDeltaMovement(Vec3.ZERO); entity.fallDistance = 0; if (entity instanceof ServerPlayer player) player.connection.resetPosition();
        // Only the horizontal distance actually moved counts, so a wall cuts the run short.
        double moved = entity.position().subtract(before).horizontalDistance(); run.moved += moved; hit(level, entity, run, old, entity.getBoundingBox());
        // Damage dealt in hit() can end this run through stop(). If RUNS no longer holds this run,
        // nothing more is done here.
        if (RUNS.get(entity.getUUID()) != run) return; if (!entity.isAlive() || entity.isRemoved() || entity.level() != level) { stop(entity); return; }
        level.sendParticles(ParticleTypes.SPLASH, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(), 3, 0.25D, 0.12D, 0.25D, 0.04D);
        // Blocked short of the full step, or the whole distance is covered.
        if (moved + 1.0E-5D < length || run.moved >= run.distance - 1.0E-5D) stop(entity);
    }

    /**
     * Damages living entities whose boxes the actor's centre passed through between the old and
     * new boxes. Each victim is hit at most once per run.
     */
    private static void hit(ServerLevel level, LivingEntity actor, Run run, AABB before, AABB after) {
        Vec3 from = before.getCenter(); Vec3 to = after.getCenter(); ArrayList<LivingEntity> candidates = new ArrayList<>(32);
        // Searches the union of the old and new boxes, grown by 0.1, and collects at most 32
        // candidates.
        level.getEntities().get(EntityTypeTest.forClass(LivingEntity.class), before.minmax(after).inflate(0.1D), victim -> { candidates.add(victim); return candidates.size() >= 32 ? AbortableIterationConsumer.Continuation.ABORT : AbortableIterationConsumer.Continuation.CONTINUE; });
        for (LivingEntity victim : candidates) {
            // Checked before every victim, because each hurt call can end the run or remove the
            // actor.
            if (RUNS.get(actor.getUUID()) != run || !actor.isAlive() || actor.isRemoved() || actor.level() != level) return;
            // The hit set lets each UUID be struck only once per run, and after 64 victims no one
            // else is struck.
            if (victim == actor || victim.isRemoved() || victim.level() != level || !victim.isAlive() || victim.isSpectator() || actor.isAlliedTo(victim) || run.hit.contains(victim.getUUID()) || run.hit.size() >= 64) continue;
            if (actor instanceof Player player && victim instanceof Player target && !player.canHarmPlayer(target)) continue;
            // Silverfish are never struck by other silverfish or by morphed entities, and
            // silverfish never strike morphed players.
            if (victim instanceof Silverfish && (actor instanceof Silverfish || VerminMorph.active(actor))) continue; if (actor instanceof Silverfish && victim instanceof Player player && VerminMorph.active(player)) continue;
            // Swept test: the actor's centre path against the victim box grown by half the actor's size.
            AABB expanded = victim.getBoundingBox().inflate(actor.getBbWidth() / 2.0D + 0.05D, actor.getBbHeight() / 2.0D + 0.05D, actor.getBbWidth() / 2.0D + 0.05D);
            // The contains check catches a victim that already overlaps the actor at the start,
            // where clip finds no entry point.
            if (!expanded.contains(from) && expanded.clip(from, to).isEmpty()) continue;
            // The victim is recorded before damage is dealt, so a re-entrant pass cannot strike it
            // again.
            run.hit.add(victim.getUUID()); DamageSource source = actor instanceof Player player ? actor.damageSources().playerAttack(player) : actor.damageSources().mobAttack(actor); Contact previous = CONTACT.get();
            // The previous Contact is restored afterwards, so nested hurt calls on this thread
            // keep the outer marker.
            CONTACT.set(new Contact(victim, source));
            try { victim.hurt(source, run.damage); }
            finally { if (previous == null) CONTACT.remove(); else CONTACT.set(previous); }
        }
    }

    /**
     * Returns at once when no run exists, so the many events that call it may fire in any order or
     * repeat.
     */
    private static void stop(LivingEntity entity) {
        Run run = RUNS.remove(entity.getUUID()); if (run == null) return; entity.setDeltaMovement(Vec3.ZERO); spin(entity, false);
        // Teleports the player to its own position with relative rotation flags, which pushes the
        // server position to the client and leaves its view unchanged. This is done only while the
        // player is alive and still in the run's dimension.
        if (entity instanceof ServerPlayer player && player.isAlive() && player.level().dimension().location().equals(run.dimension)) { player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), EnumSet.of(RelativeMovement.Y_ROT, RelativeMovement.X_ROT)); player.connection.resetPosition(); }
        // An inactive state with 0 ticks makes clients drop their cached entry.
        VerminDashPayload.send(entity, false, run.direction, run.level, 0);
    }

    /**
     * Covers death, unloading and any other removal on the server side.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) { if (event.getEntity() instanceof LivingEntity entity && !event.getLevel().isClientSide()) stop(entity); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { stop(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { stop(event.getEntity()); }
    /**
     * A player who starts watching a dashing entity is sent the remaining ticks; for example,
     * distance 10 with 2.4 moved gives ceil(7.6 / 0.8) = 10.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) { if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof LivingEntity target)) return; Run run = RUNS.get(target.getUUID()); if (run == null || !run.dimension.equals(target.level().dimension().location())) return; int remaining = (int) Math.ceil(Math.max(0.0D, run.distance - run.moved) / SPEED); if (remaining > 0) PacketDistributor.sendToPlayer(player, new VerminDashPayload.State(run.dimension, target.getId(), target.getUUID(), true, target.position(), run.direction, run.level, remaining)); }
    /**
     * CONTACT.remove only clears the thread that handles this event.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { RUNS.clear(); CONTACT.remove(); }
    /**
     * Identity pair checked by contactDamageAllowed; it compares by reference, not equality.
     */
    private record Contact(LivingEntity victim, DamageSource source) {}
    /**
     * Distance, damage and dimension are fixed from the level at start; moved, ticks and the hit
     * set change as the run advances.
     */
    private static final class Run { final ResourceLocation dimension; final Vec3 direction; final int level; final double distance; final float damage; final Set<UUID> hit = new HashSet<>(); double moved; int ticks; long lastTick = Long.MIN_VALUE; Run(LivingEntity entity, Vec3 direction, int level) { this.dimension = entity.level().dimension().location(); this.direction = direction; this.level = level; this.distance = distance(level); this.damage = damage(level); } }
    private VerminDash() {}
}
