/*
 * Runs the server-side lasso life cycle and keeps each entity's lasso state in its persistent data
 * under ROOT, as a State of 1 (loop attached) or 2 (tied) plus a Controller UUID. throwLoop spawns
 * a loop and records it in ACTIVE, which allows one live loop per player per level; attach marks a
 * target as phase 1, bind moves it to phase 2 and adds a speed modifier, and release undoes
 * everything and syncs clients. Untying is a timed hold tracked in UNTIE and finished by tickUntie
 * after 40 ticks. The event handlers stop tied entities from acting, count their ground time, load
 * them onto nearby horses, and clean stored data when entities join. init must run once so that
 * the handlers are registered.
 */
package com.soldarel.content.lasso;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;
import com.soldarel.LassoConfig;
import com.soldarel.content.ringtoss.RingGame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * All state is static and held by the server, so every method here shares the same two maps and
 * the per-entity data.
 */
public final class LassoManager {
    public static final String ROOT = "soldarel:lasso";
    /**
     * 20 ticks per second times 60 gives 1200 ticks, so a tied player who is not on a horse is
     * freed after one minute.
     */
    public static final int AUTO_RELEASE_TICKS = 20 * 60;
    /**
     * join releases any entity whose stored lasso compound is larger than this many bytes, instead
     * of rebuilding it.
     */
    public static final int MAX_BOUND_METADATA_BYTES = 768;
    /**
     * The modifier uses a fixed id, so speed() can test for it and never stacks a second copy.
     */
    private static final ResourceLocation SPEED = Soldarel.id("lasso_bound_speed");
    /**
     * Maps each level to a map from thrower UUID to loop entity UUID; the weak keys let a level
     * that is no longer referenced drop out, and stop() clears the rest.
     */
    private static final Map<ServerLevel, Map<UUID, UUID>> ACTIVE = new WeakHashMap<>();
    /**
     * Holds at most one untie in progress per player; an entry is replaced or removed through
     * beginUntie and cancelUntie.
     */
    private static final Map<Player, Untie> UNTIE = new WeakHashMap<>();
    private static boolean initialized;

    /**
     * bare marks an empty-hand untie; handle is the exact stack being used otherwise; start counts
     * toward the 40-tick finish, while heartbeat is refreshed by each repeated beginUntie and only
     * checked for bare unties.
     */
    private record Untie(UUID target, InteractionHand hand, ItemStack handle, long start, boolean bare,
                         int slot, long heartbeat) {
    }

    /**
     * Calling this more than once does nothing, because the flag stops the handler classes from
     * being registered twice.
     */
    public static void init() {
        if (!initialized) {
            initialized = true;
            NeoForge.EVENT_BUS.register(LassoManager.class);
            NeoForge.EVENT_BUS.register(LassoRailImpact.class);
        }
    }

    /**
     * copyTag returns a copy, so this read never changes the stack; a missing ROOT compound or a
     * missing Id both give null.
     */
    @Nullable
    public static UUID token(ItemStack s) {
        CompoundTag r = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
            .getCompound(ROOT);
        return r.hasUUID("Id") ? r.getUUID("Id") : null;
    }

    /**
     * Writes a new random Id only when the stack has none, so calling it again returns the same
     * UUID.
     */
    public static UUID ensureToken(ItemStack s) {
        UUID id = token(s);
        if (id == null) {
            id = UUID.randomUUID();
            UUID value = id;
            // The ROOT compound is copied before the Id is added, so any other keys stored under
            // ROOT are kept.
            CustomData.update(DataComponents.CUSTOM_DATA, s, t -> {
                CompoundTag r = t.getCompound(ROOT).copy();
                r.putUUID("Id", value);
                t.put(ROOT, r);
            });
        }
        return id;
    }

    /**
     * Always replaces the Id with a fresh random UUID, whether or not one was set, and keeps the
     * other ROOT keys.
     */
    public static UUID renewToken(ItemStack s) {
        UUID id = UUID.randomUUID();
        CustomData.update(DataComponents.CUSTOM_DATA, s, t -> {
            CompoundTag r = t.getCompound(ROOT).copy();
            r.putUUID("Id", id);
            t.put(ROOT, r);
        });
        return id;
    }

    /**
     * Returns the player's live loop, or null, and removes entries that have gone stale on the
     * way.
     */
    @Nullable
    public static ThrownLasso active(Player p) {
        if (!(p.level() instanceof ServerLevel level)) return null;
        Map<UUID, UUID> m = ACTIVE.get(level);
        UUID id = m == null ? null : m.get(p.getUUID());
        if (id == null) return null;
        // An entry is dropped when the entity is gone, is not a ThrownLasso, is dead, or no longer
        // belongsTo the player.
        if (!(level.getEntity(id) instanceof ThrownLasso l) || !l.isAlive()
            || !l.belongsTo(p)) {
            m.remove(p.getUUID());
            return null;
        }
        return l;
    }

    /**
     * Fails only if a different live loop is already registered; registering the same loop again
     * just rewrites the same entry.
     */
    public static boolean register(ThrownLasso l, Player p) {
        ThrownLasso current = active(p);
        if (current != null && current != l) return false;
        // The cast assumes a server level, which active() has already relied on for this player.
        ACTIVE.computeIfAbsent((ServerLevel) l.level(), k -> new HashMap<>())
            .put(p.getUUID(), l.getUUID());
        return true;
    }

    /**
     * The two-argument remove deletes the entry only while it still points at this loop, so a
     * finished old loop cannot erase a newer one.
     */
    public static void unregister(ThrownLasso l) {
        Map<UUID, UUID> m = ACTIVE.get(l.level());
        if (m != null && l.throwerId() != null)
            m.remove(l.throwerId(), l.getUUID());
    }

    public static ItemStack handle(Player p, ThrownLasso l) {
        return l.sourceHandle(p);
    }

    public static boolean hasHandle(Player p, ThrownLasso l) {
        return !handle(p, l).isEmpty();
    }

    /**
     * Any failed precondition returns false before the stack is changed or an entity is created.
     */
    public static boolean throwLoop(ServerLevel level, Player player, ItemStack stack, float charge) {
        if (!LassoContent.isLasso(stack) || player.getCooldowns().isOnCooldown(stack.getItem())
            || isBound(player) || active(player) != null || !player.isAlive()
            || player.isSpectator() || !ItemAvailability.canObtain(stack)) return false;
        // Each throw writes a fresh Id into the stack before the loop entity is built from it.
        renewToken(stack);
        ThrownLasso loop = new ThrownLasso(level, player, stack);
        // Speed grows linearly with charge: 0 gives 0.55 and 1 gives 0.55 + 1.55 = 2.1; the -3
        // offset tilts the aim upward and 0.25 is the spread.
        loop.shootFromRotation(player, player.getXRot(), player.getYRot(), -3,
            .55F + charge * 1.55F, .25F);
        if (!level.addFreshEntity(loop)) return false;
        // If another loop won the slot, the entity that was just spawned is removed so it cannot
        // exist without being tracked.
        if (!register(loop, player)) {
            loop.discard();
            return false;
        }
        player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
        level.playSound(null, player.blockPosition(), SoundEvents.WITCH_THROW, SoundSource.PLAYERS,
            .7F, 1.05F);
        return true;
    }

    // 0 = free, 1 = loop attached, 2 = tied
    public static int phase(Entity entity) {
        // On the client the phase comes from synced data by entity id and is clamped into 0 to 2.
        if (entity.level().isClientSide)
            return Math.clamp(LassoPayloads.clientPhase.applyAsInt(entity.getId()), 0, 2);
        CompoundTag data = entity.getPersistentData();
        // Tag type 10 is the NBT compound type, so a ROOT of any other type counts as free.
        if (!data.contains(ROOT, 10)) return 0;
        CompoundTag r = data.getCompound(ROOT);
        int phase = r.getInt("State");
        // A State outside 1 to 2, or a missing Controller, is read as 0; for example State 3 with
        // a Controller gives 0.
        return phase < 1 || phase > 2 || !r.hasUUID("Controller") ? 0 : phase;
    }

    public static boolean isBound(Entity entity) {
        return phase(entity) == 2;
    }

    /**
     * Rejects boxes with non-finite bounds or more than 50 blocks of X or Z extent, then needs
     * every chunk column under the box to be loaded.
     */
    public static boolean loadedRopePath(ServerLevel level, AABB dynamic) {
        if (!Double.isFinite(dynamic.minX) || !Double.isFinite(dynamic.maxX)
            || !Double.isFinite(dynamic.minZ) || !Double.isFinite(dynamic.maxZ)
            || dynamic.getXsize() > 50 || dynamic.getZsize() > 50) return false;
        // Shifting the floored block coordinate right by 4 gives the chunk coordinate, and
        // negatives round down: -1 becomes chunk -1, and x from 10 to 40 covers chunks 0 to 2.
        int minX = Mth.floor(dynamic.minX) >> 4, maxX = Mth.floor(dynamic.maxX) >> 4;
        int minZ = Mth.floor(dynamic.minZ) >> 4, maxZ = Mth.floor(dynamic.maxZ) >> 4;
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++)
                if (!level.hasChunk(x, z)) return false;
        return true;
    }

    /**
     * The Player overloads only widen the owner type and pass it to the LivingEntity versions.
     */
    public static boolean canCapture(Player owner, LivingEntity target) {
        return canCapture((LivingEntity) owner, target);
    }

    public static boolean canMaintainCapture(Player owner, LivingEntity target) {
        return canMaintainCapture((LivingEntity) owner, target);
    }

    /**
     * Starting a capture also needs a free target and a type that the config allows; the remaining
     * rules are the same ones used to keep a capture.
     */
    public static boolean canCapture(LivingEntity owner, LivingEntity target) {
        return phase(target) == 0 && LassoConfig.allows(target.getType())
            && canMaintainCapture(owner, target);
    }

    /**
     * Both sides must be alive, not spectators and in the same level; an owner that is tied cannot
     * hold anyone, and riding, carried, oversized or boss targets are refused.
     */
    public static boolean canMaintainCapture(LivingEntity owner, LivingEntity target) {
        if (owner == target || owner.level() != target.level() || !owner.isAlive()
            || owner.isSpectator()
            || isBound(owner) || !target.isAlive() || target.isSpectator()
            || target instanceof ArmorStand || target.isPassenger() || target.isVehicle()
            || target.getBbWidth() > 4 || target.getBbHeight() > 5
            || target.getType().is(Tags.EntityTypes.BOSSES)
            || target.getType() == EntityType.ENDER_DRAGON || target.getType() == EntityType.WITHER)
            return false;
        // Two specific types from this mod's own namespace can never be caught.
        ResourceLocation blocklisted = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (blocklisted.getNamespace().equals("soldarel")
            && (blocklisted.getPath().equals("jade_rabbit")
            || blocklisted.getPath().equals("giant_mooncake")))
            return false;
        // Creative players are never caught; a player owner also needs server PvP and
        // canHarmPlayer, and a mob owner must be supported by LassoMobGoal.
        if (target instanceof Player targetPlayer) {
            if (targetPlayer.isCreative()) return false;
            if (owner instanceof Player ownerPlayer) {
                if (!(owner.level() instanceof ServerLevel server)
                    || !server.getServer().isPvpAllowed()
                    || !ownerPlayer.canHarmPlayer(targetPlayer))
                    return false;
            } else if (!LassoMobGoal.supports(owner)) {
                return false;
            }
        }
        // A player owner must be allowed to interact at the target's block; a mob owner must be
        // supported and hold a lasso in either hand.
        return owner instanceof Player ownerPlayer
            ? owner.level().mayInteract(ownerPlayer, target.blockPosition())
            : LassoMobGoal.supports(owner)
            && (LassoContent.isLasso(owner.getMainHandItem())
            || LassoContent.isLasso(owner.getOffhandItem()));
    }

    public static boolean attach(Player owner, LivingEntity target, ThrownLasso loop) {
        return attach((LivingEntity) owner, target, loop);
    }

    /**
     * The loop must be in the owner's level and report this owner as its thrower, so one entity's
     * loop cannot attach for another.
     */
    public static boolean attach(LivingEntity owner, LivingEntity target, ThrownLasso loop) {
        if (!canCapture(owner, target) || loop.level() != owner.level()
            || !owner.getUUID().equals(loop.throwerId()))
            return false;
        // A new compound replaces anything stored before, and only the keys written here remain.
        CompoundTag r = new CompoundTag();
        r.putInt("State", 1);
        r.putUUID("Controller", owner.getUUID());
        r.putUUID("Loop", loop.getUUID());
        r.putInt("Color", LassoContent.color(loop.getItem()));
        // MobController is set only for non-player owners, and tickPost reads it to decide whether
        // a tied player depends on PvP.
        if (!(owner instanceof Player)) r.putBoolean("MobController", true);
        target.getPersistentData().put(ROOT, r);
        LassoPayloads.send(target);
        return true;
    }

    public static boolean bind(Player owner, LivingEntity target, int color) {
        return bind((LivingEntity) owner, target, color);
    }

    /**
     * Unlike attach, this skips the free-phase rule of canCapture and applies its own phase rules
     * below.
     */
    public static boolean bind(LivingEntity owner, LivingEntity target, int color) {
        if (!(owner.level() instanceof ServerLevel) || !LassoConfig.allows(target.getType())
            || !canMaintainCapture(owner, target)) return false;
        CompoundTag old = target.getPersistentData().getCompound(ROOT);
        // Because && binds before ||, this refuses a free target that cannot be captured, any tied
        // target, and a phase-1 target whose Controller is missing or is someone else.
        if (phase(target) == 0 && !canCapture(owner, target)
            || phase(target) == 2 || phase(target) == 1
            && (!old.hasUUID("Controller")
            || !owner.getUUID().equals(old.getUUID("Controller"))))
            return false;
        LassoPlayerEscape.clear(target);
        // The new compound drops the Loop key and restarts GroundTicks at 0.
        CompoundTag r = new CompoundTag();
        r.putInt("State", 2);
        r.putUUID("Controller", owner.getUUID());
        // Colors are kept in 0 to 3; for example 7 is stored as 3 and -2 as 0.
        r.putInt("Color", Math.clamp(color, 0, 3));
        r.putInt("GroundTicks", 0);
        if (!(owner instanceof Player)) r.putBoolean("MobController", true);
        target.getPersistentData().put(ROOT, r);
        target.stopUsingItem();
        target.setDeltaMovement(Vec3.ZERO);
        stopMob(target);
        // These steps halt the target right away; tickPre repeats the stopping every tick while it
        // stays tied.
        speed(target, true);
        // Sends the player's own server position back to its client, so the client stops at the
        // spot where it was tied.
        if (target instanceof ServerPlayer player)
            player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot());
        LassoPayloads.send(target);
        target.level().playSound(null, target.blockPosition(), SoundEvents.LEASH_KNOT_PLACE,
            SoundSource.PLAYERS, .7F, .8F);
        return true;
    }

    /**
     * Does nothing on the client, so all state changes and sounds come from the server.
     */
    public static void release(LivingEntity t) {
        if (t.level().isClientSide) return;
        // isBound reads ROOT, so the tied flag has to be taken before ROOT is removed below.
        boolean tied = isBound(t);
        LassoLeadDrag.release(t);
        LassoShieldBash.release(t);
        if (t instanceof Mob mob) ThrownLasso.clearStruggle(mob);
        t.getPersistentData().remove(ROOT);
        speed(t, false);
        // Only a tied entity leaves its horse; a phase-1 entity that is riding stays mounted.
        if (tied && t.getVehicle() instanceof AbstractHorse) t.stopRiding();
        LassoPlayerEscape.clear(t);
        LassoPayloads.send(t);
        if (tied)
            t.level().playSound(null, t.blockPosition(), SoundEvents.LEASH_KNOT_BREAK,
                SoundSource.PLAYERS, .7F, 1.1F);
    }

    // A -100% total multiplier keeps a tied entity from walking on its own
    private static void speed(LivingEntity t, boolean on) {
        // Entities without a movement speed attribute are skipped in both directions.
        AttributeInstance a = t.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a == null) return;
        if (!on) {
            a.removeModifier(SPEED);
            return;
        }
        // The fixed SPEED id means repeated calls from tickPre add the modifier only once.
        if (!a.hasModifier(SPEED))
            a.addTransientModifier(new AttributeModifier(SPEED, -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Clears navigation, target, aggression and strafing for mobs, and the jump and move inputs
     * for every living entity.
     */
    private static void stopMob(LivingEntity target) {
        if (target instanceof Mob mob) {
            if (mob.getNavigation().isInProgress()) mob.getNavigation().stop();
            if (mob.getTarget() != null) mob.setTarget(null);
            mob.setAggressive(false);
            mob.getMoveControl().strafe(0, 0);
        }
        target.setJumping(false);
        target.zza = 0;
        target.xxa = 0;
    }

    @Nullable
    public static LivingEntity lookBound(Player p) {
        Vec3 a = p.getEyePosition(), b = a.add(p.getLookAngle().scale(4));
        AABB volume = new AABB(a, b).inflate(.5);
        // On the server the search box has to be in loaded chunks, otherwise no entity is
        // returned.
        if (p.level() instanceof ServerLevel level
            && !RingGame.loadedPath(level, volume)) return null;
        Vec3 end = p.level()
            .clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).getLocation();
        LivingEntity best = null;
        double min = a.distanceToSqr(end);
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
            volume, e -> e != p && isBound(e))) {
            Vec3 hit = e.getBoundingBox().inflate(.2).clip(a, end).orElse(null);
            // Using <= lets an entity exactly at the block hit distance win, and each closer hit
            // makes min smaller.
            if (hit != null && a.distanceToSqr(hit) <= min) {
                min = a.distanceToSqr(hit);
                best = e;
            }
        }
        return best;
    }

    /**
     * Refuses on the client, for players who are dead, spectating or tied, for targets that are
     * not tied or are out of reach or sight, and for a hand holding something other than a lasso.
     */
    public static boolean beginUntie(Player p, LivingEntity e, InteractionHand hand) {
        ItemStack stack = p.getItemInHand(hand);
        if (p.level().isClientSide || !p.isAlive() || p.isSpectator() || isBound(p)
            || !isBound(e) || !e.isAlive() || !p.canInteractWithEntity(e, .5)
            || !p.hasLineOfSight(e) || !p.level().mayInteract(p, e.blockPosition())
            || !stack.isEmpty() && !LassoContent.isLasso(stack)) return false;
        long now = p.level().getGameTime();
        Untie old = UNTIE.get(p);
        // A repeat for the same target, hand, mode and hotbar slot, and for a lasso untie the same
        // stack instance, only refreshes heartbeat and keeps the original start.
        if (old != null && old.target.equals(e.getUUID()) && old.hand == hand
            && old.bare == stack.isEmpty() && old.slot == p.getInventory().selected
            && (old.bare || old.handle == stack)) {
            UNTIE.put(p, new Untie(old.target, hand, old.handle, old.start,
                old.bare, old.slot, now));
            return true;
        }
        // Any other request drops the previous untie and starts counting again from the current
        // tick.
        cancelUntie(p);
        UNTIE.put(p, new Untie(e.getUUID(), hand, stack, now, stack.isEmpty(),
            p.getInventory().selected, now));
        LassoPayloads.sendUntie(p);
        return true;
    }

    public static boolean untieActive(Player p) {
        return UNTIE.containsKey(p);
    }

    /**
     * Gives -1 when no untie is running or its target is not loaded in this level; otherwise the
     * network id of the target entity.
     */
    public static int untieTarget(Player p) {
        Untie u = UNTIE.get(p);
        if (u == null || !(p.level() instanceof ServerLevel level)) return -1;
        Entity e = level.getEntity(u.target);
        return e == null ? -1 : e.getId();
    }

    public static InteractionHand untieHand(Player p) {
        Untie u = UNTIE.get(p);
        return u == null ? InteractionHand.MAIN_HAND : u.hand;
    }

    /**
     * Only the server sends the update, and only when an entry was actually removed.
     */
    public static boolean cancelUntie(Player p) {
        boolean had = UNTIE.remove(p) != null;
        if (had && !p.level().isClientSide) LassoPayloads.sendUntie(p);
        return had;
    }

    /**
     * Handles only empty-hand unties: a release, a full hand, item use or a failed start cancels a
     * bare untie and leaves a lasso untie alone.
     */
    public static void emptyUntieInput(ServerPlayer player, int target, InteractionHand hand, boolean used) {
        Untie u = UNTIE.get(player);
        if (!used) {
            if (u != null && u.bare) cancelUntie(player);
            return;
        }
        if (!player.getItemInHand(hand).isEmpty() || player.isUsingItem()) {
            if (u != null && u.bare) cancelUntie(player);
            return;
        }
        Entity entity = player.serverLevel().getEntity(target);
        if ((!(entity instanceof LivingEntity living)
            || !beginUntie(player, living, hand)) && u != null && u.bare)
            cancelUntie(player);
    }

    /**
     * Only bare unties are advanced here, once per player tick on the server.
     */
    @SubscribeEvent
    public static void emptyUntieTick(PlayerTickEvent.Post e) {
        if (!e.getEntity().level().isClientSide
            && UNTIE.get(e.getEntity()) != null && UNTIE.get(e.getEntity()).bare)
            tickUntie(e.getEntity());
    }

    public static void tickUntie(Player p) {
        Untie u = UNTIE.get(p);
        if (u == null || !(p.level() instanceof ServerLevel level)) return;
        Entity e = level.getEntity(u.target);
        // A bare untie breaks when the hand is filled, the slot changes, an item is used, or more
        // than 10 ticks pass without a heartbeat; a lasso untie breaks when the hand holds a
        // different stack instance.
        boolean handChanged = u.bare
            ? !p.getItemInHand(u.hand).isEmpty() || p.getInventory().selected != u.slot
                || p.isUsingItem() || level.getGameTime() - u.heartbeat > 10
            : p.getItemInHand(u.hand) != u.handle;
        if (!(e instanceof LivingEntity target) || !isBound(target)
            || !target.isAlive() || !p.isAlive() || p.isSpectator() || isBound(p)
            || handChanged || !p.canInteractWithEntity(target, .5)
            || !p.hasLineOfSight(target)) {
            // A lasso untie had started item use through interact, so that use is stopped before
            // the entry is removed.
            if (!u.bare) p.stopUsingItem();
            cancelUntie(p);
            return;
        }
        // Finishes 40 ticks after start; for example a start at tick 1000 releases the target at
        // tick 1040.
        if (level.getGameTime() - u.start >= 40) {
            release(target);
            if (u.bare) cancelUntie(p);
            else {
                p.releaseUsingItem();
                cancelUntie(p);
            }
        }
    }

    public static boolean hasRearPassenger(AbstractHorse horse) {
        // A horse has a rear passenger when any of its passengers is tied.
        return horse.getPassengers().stream().anyMatch(LassoManager::isBound);
    }

    /**
     * Lets a rider on only when the horse is tamed and adult, carries a tied passenger, and every
     * passenger it has is tied, so the front seat is still free.
     */
    public static boolean acceptsRider(AbstractHorse horse, Entity rider) {
        return horse.isTamed() && !horse.isBaby() && hasRearPassenger(horse)
            && !isBound(rider)
            && horse.getPassengers().stream().noneMatch(
            passenger -> !isBound(passenger));
    }

    public static Vec3 rearSeat(AbstractHorse horse, Entity rider) {
        // The seat is 0.72 of the horse's height up and 0.85 behind its centre, rotated by the
        // horse's yaw turned from degrees into radians; the rider argument is not used.
        return horse.position().add(new Vec3(0, horse.getBbHeight() * .72, -.85)
            .yRot(-horse.getYRot() * 3.1415927F / 180.0F));
    }

    /**
     * Runs before each entity update, so a tied entity loses its inputs and horizontal speed but
     * keeps vertical speed and can still fall.
     */
    @SubscribeEvent
    public static void tickPre(EntityTickEvent.Pre e) {
        if (!e.getEntity().level().isClientSide
            && e.getEntity() instanceof LivingEntity t && isBound(t)) {
            stopMob(t);
            speed(t, true);
            t.setDeltaMovement(0, t.getDeltaMovement().y, 0);
        }
    }

    /**
     * Runs after each entity update and applies the phase rules, the auto-release timer and horse
     * loading, in that order.
     */
    @SubscribeEvent
    public static void tickPost(EntityTickEvent.Post e) {
        if (e.getEntity().level().isClientSide || !(e.getEntity() instanceof LivingEntity t)) return;
        // This runs for every supported mob on every tick, whatever its own phase.
        if (t instanceof Mob mob && LassoMobGoal.supports(mob))
            LassoRescueGoal.cancelInactive(mob);
        int state = phase(t);
        if (state == 0) return;
        // Every 20 ticks a phase-1 entity is checked: its loop must still exist and name this
        // entity as its target, or the entity is released.
        if (state == 1 && t.tickCount % 20 == 0) {
            CompoundTag loopTag = t.getPersistentData().getCompound(ROOT);
            Entity loop = loopTag.hasUUID("Loop")
                ? ((ServerLevel) t.level()).getEntity(loopTag.getUUID("Loop")) : null;
            if (!(loop instanceof ThrownLasso l) || l.targetId() != t.getId())
                release(t);
        }
        if (state != 2) return;
        // A tied player is freed when creative or spectating, or when a player tied them (no
        // MobController) and the server has PvP off.
        if (!t.isAlive() || t instanceof Player p
            && (p.isCreative() || p.isSpectator() || !t.getPersistentData().getCompound(ROOT)
            .getBoolean("MobController")
            && !((ServerLevel) t.level()).getServer().isPvpAllowed())) {
            release(t);
            return;
        }
        stopMob(t);
        // Ground time counts only while the entity is not on a horse, so riding pauses the timer.
        if (!(t.getVehicle() instanceof AbstractHorse)) {
            CompoundTag r = t.getPersistentData().getCompound(ROOT);
            int limit = t instanceof Player ? AUTO_RELEASE_TICKS
                : LassoConfig.mobReleaseTicks();
            // The stored count is clamped to 0 to 72000 before the increment; with a limit of
            // 1200, a stored 1199 becomes 1200 and the entity is released.
            int ticks = Math.clamp(r.getInt("GroundTicks"), 0, 72000) + 1;
            // A limit of 0 or less, which is possible through the mob config, turns the timer off.
            if (limit > 0 && ticks >= limit) {
                release(t);
                return;
            }
            r.putInt("GroundTicks", ticks);
        }
        if (t.tickCount % 20 == 0) LassoPayloads.send(t);
        // Lead dragging is ticked only when the shield bash tick returns false.
        if (!LassoShieldBash.tick(t)) LassoLeadDrag.tick(t);
        // Horse loading is checked every 10 ticks, and only for entities that are not riding and
        // not attached to a lead drag.
        if (t.isPassenger() || LassoLeadDrag.attached(t) || t.tickCount % 10 != 0)
            return;
        ServerLevel level = (ServerLevel) t.level();
        // Horses are searched within 1.6 blocks sideways and 0.75 up or down of the entity's box.
        AABB ground = t.getBoundingBox().inflate(1.6, .75, 1.6);
        if (!RingGame.loadedPath(level, ground)) return;
        List<AbstractHorse> horses = level.getEntitiesOfClass(AbstractHorse.class, ground,
            horse -> horse.isAlive() && horse.isTamed() && !horse.isBaby() && !isBound(horse));
        CompoundTag r = t.getPersistentData().getCompound(ROOT);
        // After a manual unload the entity is not loaded again while any suitable horse is still
        // near; once none is near, the flag is cleared.
        if (r.getBoolean("ManualUnload")) {
            if (horses.isEmpty()) r.remove("ManualUnload");
            return;
        }
        // A horse is used only if it has no tied passenger and at most one untied passenger; the
        // forced startRiding stops at the first success.
        for (AbstractHorse horse : horses) {
            if (hasRearPassenger(horse)
                || horse.getPassengers().stream().filter(passenger -> !isBound(passenger)).count() > 1)
                continue;
            if (t.startRiding(horse, true)) {
                LassoPayloads.send(t);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        if (!e.getLevel().isClientSide && e.getEntity() instanceof LivingEntity t) {
            LassoMobGoal.install(t);
            CompoundTag r = t.getPersistentData().getCompound(ROOT);
            if (r.isEmpty()) return;
            // Oversized data, any phase other than tied, and every player are released rather than
            // restored, so a phase-1 entity never survives a reload.
            if (r.sizeInBytes() > MAX_BOUND_METADATA_BYTES || phase(t) != 2
                || !r.hasUUID("Controller") || t instanceof Player) {
                release(t);
                return;
            }
            // The compound is rebuilt from the known keys only, with clamped values; Loop and any
            // other stored keys are dropped.
            CompoundTag safe = new CompoundTag();
            safe.putInt("State", 2);
            safe.putUUID("Controller", r.getUUID("Controller"));
            safe.putInt("Color", Math.clamp(r.getInt("Color"), 0, 3));
            safe.putInt("GroundTicks", Math.clamp(r.getInt("GroundTicks"), 0, 72000));
            if (r.getBoolean("ManualUnload")) safe.putBoolean("ManualUnload", true);
            // LeadDrag is kept only when the lead drag still reports this entity as attached.
            if (r.getBoolean("LeadDrag") && LassoLeadDrag.attached(t))
                safe.putBoolean("LeadDrag", true);
            t.getPersistentData().put(ROOT, safe);
            // The speed modifier is transient and not saved with the entity, so it has to be added
            // again here.
            speed(t, true);
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            if (phase(e.getTarget()) > 0) LassoPayloads.send(p, e.getTarget());
            if (e.getTarget() instanceof Player tied && untieActive(tied))
                LassoPayloads.sendUntie(p, tied);
            if (e.getTarget() instanceof Mob mob && LassoRescueGoal.untieTarget(mob) >= 0)
                LassoPayloads.sendMobUntie(p, mob);
        }
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent e) {
        if (isBound(e.getEntity()) && e.getNewAboutToBeSetTarget() != null)
            e.setCanceled(true);
    }

    /**
     * Runs at highest priority and cancels any damage whose causing entity is tied.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingIncomingDamageEvent e) {
        if (e.getSource().getEntity() != null && isBound(e.getSource().getEntity()))
            e.setCanceled(true);
    }

    /**
     * Damage taken while attached or tied may free the target: rail impact damage and damage with
     * no entity source never do; players escape at 0.13, mobs at the configured chance.
     */
    @SubscribeEvent
    public static void hurt(LivingDamageEvent.Post e) {
        LassoMobGoal.shieldKnockback(e);
        LivingEntity target = e.getEntity();
        if (!(target.level().isClientSide) && target.isAlive() && phase(target) > 0 && e.getNewDamage() > 0)
            if (e.getSource().is(LassoRailImpact.DAMAGE)) return;
            else if (e.getSource().getEntity() == null && e.getSource().getDirectEntity() == null)
                return;
            else if (target.getRandom().nextFloat() < (target instanceof Player ? .13 : LassoConfig.mobHitEscapeChance()))
                release(target);
    }

    /**
     * Tied players cannot attack entities.
     */
    @SubscribeEvent
    public static void attack(AttackEntityEvent e) {
        if (isBound(e.getEntity())) e.setCanceled(true);
    }

    /**
     * The tp and spreadplayers command teleports still move tied entities; every other kind of
     * teleport is cancelled.
     */
    @SubscribeEvent
    public static void teleport(EntityTeleportEvent e) {
        if (!(e instanceof EntityTeleportEvent.TeleportCommand)
            && !(e instanceof EntityTeleportEvent.SpreadPlayersCommand)
            && isBound(e.getEntity()))
            e.setCanceled(true);
    }

    /**
     * An explosion whose indirect source is a tied entity is cancelled before it starts.
     */
    @SubscribeEvent
    public static void explosion(ExplosionEvent.Start e) {
        LivingEntity source = e.getExplosion().getIndirectSourceEntity();
        if (source != null && isBound(source)) e.setCanceled(true);
    }

    /**
     * A tied player cannot interact; otherwise lead drag, horse unload, the empty-hand claim,
     * riding a horse as front rider, and the lasso untie are tried in that order, and the first
     * that handles the click ends it.
     */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract e) {
        if (isBound(e.getEntity())) {
            e.setCanceled(true);
            return;
        }
        if (LassoLeadDrag.interact(e, e.getTarget())) return;
        if (unloadHorse(e, e.getTarget())) return;
        if (emptyHandRelease(e, e.getTarget())) return;
        if (e.getTarget() instanceof AbstractHorse horse
            && acceptsRider(horse, e.getEntity())
            && !e.getEntity().isSecondaryUseActive()
            && e.getEntity().getItemInHand(e.getHand()).isEmpty()) {
            // Only the server mounts the rider, but both sides cancel with a sided success so the
            // client also treats the click as handled.
            if (!e.getLevel().isClientSide) e.getEntity().startRiding(horse);
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.sidedSuccess(
                e.getLevel().isClientSide));
            return;
        }
        // The untie needs a tied living target and a lasso in the hand that clicked.
        if (!(e.getTarget() instanceof LivingEntity target) || !isBound(target)
            || !LassoContent.isLasso(e.getEntity().getItemInHand(e.getHand())))
            return;
        // Item use starts only when the server accepted the untie; the click is still consumed
        // either way.
        if (!e.getLevel().isClientSide
            && beginUntie(e.getEntity(), target, e.getHand()))
            e.getEntity().startUsingItem(e.getHand());
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.sidedSuccess(e.getLevel().isClientSide));
    }

    @SubscribeEvent
    public static void specific(PlayerInteractEvent.EntityInteractSpecific e) {
        if (isBound(e.getEntity()))
            e.setCanceled(true);
        else if (!LassoLeadDrag.interact(e, e.getTarget()))
            if (!unloadHorse(e, e.getTarget()))
                emptyHandRelease(e, e.getTarget());
    }

    private static boolean unloadHorse(PlayerInteractEvent e, Entity entity) {
        Player player = e.getEntity();
        // Needs a sneaking, non-spectator player who can reach and see a horse with a tied
        // passenger and who may interact at its block.
        if (!(entity instanceof AbstractHorse horse)
            || !hasRearPassenger(horse) || !player.isSecondaryUseActive()
            || player.isSpectator()
            || !player.canInteractWithEntity(horse, .5)
            || !player.hasLineOfSight(horse)
            || !e.getLevel().mayInteract(player, horse.blockPosition()))
            return false;
        if (e.getLevel() instanceof ServerLevel level) {
            // If the area around the horse is not loaded, the server returns false and the event
            // is left untouched.
            if (!RingGame.loadedPath(level, horse.getBoundingBox().inflate(6)))
                return false;
            // Iterates over a copy because stopRiding changes the horse's passenger list during
            // the loop.
            for (Entity passenger : List.copyOf(horse.getPassengers())) {
                if (!(passenger instanceof LivingEntity bound) || !isBound(bound)) continue;
                // ManualUnload keeps tickPost from putting the entity straight back on a nearby
                // horse.
                bound.getPersistentData().getCompound(ROOT).putBoolean("ManualUnload", true);
                bound.stopRiding();
                bound.setDeltaMovement(Vec3.ZERO);
                LassoPayloads.send(bound);
            }
            level.playSound(null, horse.blockPosition(), SoundEvents.LEASH_KNOT_PLACE,
                SoundSource.PLAYERS, .6F, 1.2F);
        }
        cancelInteraction(e);
        return true;
    }

    private static boolean emptyHandRelease(PlayerInteractEvent e, Entity entity) {
        Player player = e.getEntity();
        // Takes a click with an empty hand on a tied entity the player can reach, see and interact
        // with, and consumes it so the entity's own interaction does not run.
        if (!(entity instanceof LivingEntity target) || !isBound(target)
            || !player.getItemInHand(e.getHand()).isEmpty()
            || player.isSpectator()
            || !player.canInteractWithEntity(target, .5)
            || !player.hasLineOfSight(target)
            || !e.getLevel().mayInteract(player, target.blockPosition()))
            return false;
        cancelInteraction(e);
        return true;
    }

    private static void cancelInteraction(PlayerInteractEvent e) {
        // Both event subclasses carry a cancel result, but the shared base type is used here, so
        // each one is cast separately.
        InteractionResult result = InteractionResult.sidedSuccess(e.getLevel().isClientSide);
        if (e instanceof PlayerInteractEvent.EntityInteract interact) {
            interact.setCanceled(true);
            interact.setCancellationResult(result);
        } else if (e instanceof PlayerInteractEvent.EntityInteractSpecific specific) {
            specific.setCanceled(true);
            specific.setCancellationResult(result);
        }
    }

    /**
     * Tied players cannot use blocks, break blocks, or use items.
     */
    @SubscribeEvent
    public static void block(PlayerInteractEvent.RightClickBlock e) {
        if (isBound(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void leftBlock(PlayerInteractEvent.LeftClickBlock e) {
        if (isBound(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickItem e) {
        if (isBound(e.getEntity())) e.setCanceled(true);
    }

    /**
     * A dying entity in phase 1 or 2 is released, and a dying player also loses any untie and any
     * live loop.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (phase(e.getEntity()) > 0) release(e.getEntity());
        if (e.getEntity() instanceof Player p) cleanup(p);
    }

    /**
     * Logging out and changing dimension run the same cleanup as a player's death.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        cleanup(e.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        cleanup(e.getEntity());
    }

    /**
     * A player who logs in with lasso data from before is freed at once.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (phase(e.getEntity()) > 0) release(e.getEntity());
    }

    /**
     * Order matters: the untie is cancelled first, the player is released if caught, and only then
     * is the live loop told to finish.
     */
    private static void cleanup(Player p) {
        cancelUntie(p);
        if (phase(p) > 0) release(p);
        ThrownLasso l = active(p);
        if (l != null) l.finish();
    }

    /**
     * Clears every static table, so no loop, untie or escape state carries over into the next
     * server started in the same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        ACTIVE.clear();
        UNTIE.clear();
        LassoPlayerEscape.clearAll();
        LassoRailImpact.clear();
        LassoShieldBash.clear();
    }

    /**
     * A private constructor, since this class only holds static members.
     */
    private LassoManager() {
    }
}
