/*
 * Turns iron and snow golems built by a player near one of that player's park facilities into
 * guards, and drives their chase of offenders inside the owner's area. beginPlacement and
 * endPlacement bracket a pumpkin item use on a per-thread stack; joined reads the top entry to tag
 * a freshly spawned golem with its builder, and tick later hires it if a facility of that builder
 * is within range. A hired guard keeps its employment state and a snapshot of its pre-hire
 * equipment and aggression in persistent data under GUARD_KEY; release restores that snapshot when
 * the home facility stops checking out. The attack, damage, frame and block-breaking handlers call
 * reportOffense, which records a timed offense per owner and offender in OFFENSES and points each
 * eligible guard of that owner at the offender. SecurityGoal re-reads that pursuit state through
 * pursuit on each call, and ParkData is kept informed of guards joining and leaving through
 * data.guard.
 */
package com.soldarel.content.amusement;

import com.soldarel.content.ringtoss.RingGame;
import com.soldarel.content.ringtoss.RingTableBlockEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Static-only holder: all runtime state sits in the static PLACEMENTS, SPAWN_STACK and OFFENSES
 * fields near the end of the class and in each golem's persistent data.
 */
public final class AmusementSecurity {
    /**
     * Persistent-data key for the UUID of the player whose pumpkin placement spawned the golem;
     * tick removes it at its first hiring attempt.
     */
    public static final String BUILDER_KEY = "soldarel:amusement_builder";
    /**
     * Compound of employment state: Owner, Facility, Home, the Original* snapshot taken by hire,
     * the hat Issue id, and the pursuit fields Target, Reason and Until.
     */
    public static final String GUARD_KEY = "soldarel:amusement_guard";
    /**
     * Custom-data key on an issued hat; its UUID must match the state's Issue for release to treat
     * the worn hat as the one it handed out.
     */
    public static final String ISSUED_KEY = "soldarel:security_hat_issue";
    /**
     * Ranges are in blocks but compared as squared distances, so 16 becomes 256.
     */
    public static final int HIRE_RANGE = 16;
    public static final int SCAN_RANGE = 24;
    public static final int PURSUIT_RANGE = 40;

    /**
     * Ticks an offense stays punishable after it is reported; 600 ticks is 30 seconds at 20 ticks
     * per second.
     */
    private static final int OFFENSE_LIFETIME = 600;
    /**
     * Reused as the window for repeat reports, the guard tick throttle, the repath interval and
     * the nudge period.
     */
    private static final int DEDUP_TICKS = 10;
    private static boolean initialized;

    private AmusementSecurity() {}

    public static void init() {
        if (!initialized) {
            initialized = true;
            NeoForge.EVENT_BUS.register(AmusementSecurity.class);
        }
    }

    /**
     * Pushes an entry on every call, with a null-owner placeholder when the use does not qualify,
     * so each endPlacement pop matches its push and a nested non-pumpkin use hides the outer
     * placement from joined.
     */
    public static void beginPlacement(final UseOnContext context) {
        Placement placement = new Placement(null, null, BlockPos.ZERO, 0L);
        if (context.getLevel() instanceof ServerLevel level
                && context.getPlayer() instanceof ServerPlayer player
                && !player.isSpectator()
                && context.getItemInHand().getItem() instanceof BlockItem item
                && item.getBlock() instanceof CarvedPumpkinBlock && !level.restoringBlockSnapshots) {
            // The head position comes from BlockPlaceContext, so it is the block where the pumpkin
            // actually goes rather than the clicked face; immutable() keeps a mutable position
            // from changing later.
            placement = new Placement(level, player.getUUID(),
                new BlockPlaceContext(context).getClickedPos().immutable(), level.getGameTime());
        }
        PLACEMENTS.get().push(placement);
    }

    /**
     * Must follow every beginPlacement; removing the ThreadLocal once the stack empties drops the
     * per-thread deque.
     */
    public static void endPlacement() {
        Deque<Placement> stack = PLACEMENTS.get();
        if (!stack.isEmpty()) {
            stack.pop();
        }
        if (stack.isEmpty()) {
            PLACEMENTS.remove();
        }
    }

    /**
     * getCompound yields an empty compound when the key is absent, so a mob with no guard state
     * simply has no Owner.
     */
    public static boolean isGuard(final Entity entity) {
        return entity instanceof Mob && entity.getPersistentData()
            .getCompound(GUARD_KEY).hasUUID("Owner");
    }

    /**
     * Returns null for any entity without an Owner in its guard compound.
     */
    public static UUID guardOwner(final Entity entity) {
        CompoundTag state = entity.getPersistentData().getCompound(GUARD_KEY);
        return state.hasUUID("Owner") ? state.getUUID("Owner") : null;
    }

    /**
     * Runs last and also sees cancelled events, so it can skip spawns that any earlier handler
     * cancelled and entities loaded from disk.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void joined(final EntityJoinLevelEvent event) {
        if (event.isCanceled() || event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob mob) || !golem(mob)) {
            return;
        }
        // The placement must match this level and game tick, the golem must be on its first tick,
        // and an iron golem must be marked player-created.
        Placement placement = PLACEMENTS.get().peek();
        if (placement == null || placement.level != level || placement.owner == null
                || placement.tick != level.getGameTime() || mob.tickCount != 0
                || mob instanceof IronGolem iron && !iron.isPlayerCreated()) {
            return;
        }
        // The golem is expected two blocks below the pumpkin, centred and raised by 0.05: a head
        // at (10, 64, 10) gives (10.5, 62.05, 10.5), and a squared tolerance of 0.01 allows 0.1
        // blocks of error.
        Vec3 expected = Vec3.atLowerCornerOf(placement.head.below(2)).add(0.5, 0.05, 0.5);
        if (mob.position().distanceToSqr(expected) > 0.01) {
            return;
        }
        // Only credit the builder when the golem was spawned by a pumpkin placed from an item use
        boolean proven = SPAWN_STACK.walk(frames -> {
            List<StackWalker.StackFrame> calls = frames.toList();
            return calls.stream().anyMatch(frame -> frame.getDeclaringClass()
                    == CarvedPumpkinBlock.class)
                && calls.stream().anyMatch(frame -> frame.getDeclaringClass() == ItemStack.class
                    && frame.getMethodName().equals("useOn"));
        });
        // Only the builder is recorded here; hiring waits for tick, when the golem has joined the
        // level.
        if (proven) {
            mob.getPersistentData().putUUID(BUILDER_KEY, placement.owner);
        }
    }

    private static boolean golem(final Mob mob) {
        return mob instanceof IronGolem || mob instanceof SnowGolem;
    }

    /**
     * Managers of the owner's park and guards employed by the same owner are never targeted or
     * harmed by that owner's guards.
     */
    private static boolean friendly(ParkData data, final UUID owner, final LivingEntity entity) {
        return data.isManager(owner, entity.getUUID()) || owner.equals(guardOwner(entity));
    }

    /**
     * Tag type 4 is a long. The facility stored at Home must still exist with the same id and
     * owner and must not be suspended; tick releases a guard as soon as this fails.
     */
    private static boolean validHome(ParkData data, final CompoundTag state) {
        if (!state.hasUUID("Owner") || !state.hasUUID("Facility") || !state.contains("Home", 4)) {
            return false;
        }
        ParkData.Facility facility = data.facility(BlockPos.of(state.getLong("Home")));
        return facility != null && facility.id().equals(state.getUUID("Facility"))
            && facility.owner().equals(state.getUUID("Owner"))
            && !data.suspended(facility.id());
    }

    /**
     * Handles both unhired golems that carry a builder tag and hired guards; other mobs leave at
     * the first checks.
     */
    @SubscribeEvent
    public static void tick(final EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || !golem(mob)
                || !(mob.level() instanceof ServerLevel level) || !mob.isAlive()) {
            return;
        }
        CompoundTag state = mob.getPersistentData().getCompound(GUARD_KEY);
        boolean employed = state.hasUUID("Owner");
        if (!employed && !mob.getPersistentData().hasUUID(BUILDER_KEY)) {
            return;
        }
        // A guard with no SecurityGoal, for example one just loaded from disk since goals are not
        // saved, is handled at once instead of waiting for the throttle.
        boolean first = employed && securityGoal(mob) == null;
        // Otherwise work runs on the second tick of life or once every 10 ticks, staggered by
        // entity id: id 7 at game time 13 gives (13 + 7) mod 10 = 0, so it runs.
        if (!first && mob.tickCount != 1
                && Math.floorMod(level.getGameTime() + mob.getId(), DEDUP_TICKS) != 0) {
            return;
        }
        ParkData data = ParkData.get(level);
        if (!employed) {
            // Only reached when the 10-tick gate passed; the builder tag is removed on the first
            // pass through here whether or not a facility is found, so each golem gets one hiring
            // attempt.
            if (mob.tickCount == 1 || Math.floorMod(level.getGameTime() + mob.getId(), 20) == 0) {
                UUID builder = mob.getPersistentData().getUUID(BUILDER_KEY);
                ParkData.Facility nearest = null;
                // Starts at the squared hire range, so only facilities whose centre is within 16
                // blocks qualify; with <=, a later facility at equal distance replaces an earlier
                // one.
                double distance = HIRE_RANGE * HIRE_RANGE;
                for (ParkData.Facility facility : data.facilities()) {
                    if (!builder.equals(facility.owner()) || data.suspended(facility.id())) {
                        continue;
                    }
                    double d = mob.distanceToSqr(facility.pos().getCenter());
                    if (d <= distance) {
                        nearest = facility;
                        distance = d;
                    }
                }
                if (nearest != null) {
                    hire(level, data, mob, nearest);
                }
                mob.getPersistentData().remove(BUILDER_KEY);
            }
            return;
        }
        // Releasing restores the snapshot and clears GUARD_KEY, so the next tick takes the early
        // return for unemployed mobs.
        if (!validHome(data, state)) {
            release(level, data, mob, state);
            return;
        }
        // Restores the goal and re-registers the guard with ParkData after a load.
        if (first) {
            mob.goalSelector.addGoal(0, new SecurityGoal(mob));
            data.guard(mob.getUUID(), state.getUUID("Owner"), BlockPos.of(state.getLong("Home")), true);
        }
        UUID owner = state.getUUID("Owner");
        // Re-registers the guard every 20 ticks, on the same id-staggered schedule.
        if (Math.floorMod(level.getGameTime() + mob.getId(), 20) == 0) {
            data.guard(mob.getUUID(), owner, BlockPos.of(state.getLong("Home")), true);
        }
        // Vanilla AI can pick targets or revenge targets outside targetChanged; these checks drop
        // any that are friendly, including an iron golem's lasting anger at a manager.
        if (mob.getTarget() != null && friendly(data, owner, mob.getTarget())) {
            mob.setTarget(null);
        }
        if (mob.getLastHurtByMob() != null && friendly(data, owner, mob.getLastHurtByMob())) {
            mob.setLastHurtByMob(null);
        }
        if (mob instanceof IronGolem iron && iron.getPersistentAngerTarget() != null
                && data.isManager(owner, iron.getPersistentAngerTarget())) {
            iron.setPersistentAngerTarget(null);
            iron.setRemainingPersistentAngerTime(0);
        }
        // While pursuit still returns a valid target the scan is skipped; otherwise stale pursuit
        // fields are cleared before searching again.
        if (pursuit(level, data, mob, state) != null) {
            return;
        }
        clearPursuit(level, mob, state);
        // The scan runs every 20 ticks and only while the guard stands inside its owner's area.
        if (Math.floorMod(level.getGameTime() + mob.getId(), 20) != 0
                || !data.inArea(owner, mob.blockPosition())) {
            return;
        }
        LivingEntity nearest = null;
        int reason = 0;
        long until = 0L;
        double distance = SCAN_RANGE * SCAN_RANGE;
        // The box reaches 24 blocks past the bounding box, and the squared-distance test then
        // trims its corners.
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(SCAN_RANGE),
                e -> e != mob && e.isAlive() && !e.isSpectator())) {
            if (!eligible(data, owner, mob, candidate)) {
                continue;
            }
            // An offense counts only if unexpired and its kind is still punished; a blacklisted
            // entity qualifies even without one, with reason 0 and no expiry.
            Offense offense = OFFENSES.getOrDefault(level, Map.of())
                .get(new OffenseKey(owner, candidate.getUUID()));
            boolean active = offense != null && offense.until > level.getGameTime()
                && punishment(data, owner, offense.reason);
            if (!active && !data.blacklisted(owner, candidate)) {
                continue;
            }
            double d = mob.distanceToSqr(candidate);
            if (d <= distance) {
                nearest = candidate;
                distance = d;
                // Blacklist-only picks store reason 0 and until 0; pursuit then judges them by the
                // blacklist alone.
                reason = active ? offense.reason : 0;
                until = active ? offense.until : 0L;
            }
        }
        if (nearest != null) {
            pursue(state, nearest, reason, until);
        }
    }

    /**
     * Linear search of the goal selector; null means the goal has not been added to this mob.
     */
    private static SecurityGoal securityGoal(final Mob mob) {
        for (WrappedGoal wrapped : mob.goalSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof SecurityGoal goal) {
                return goal;
            }
        }
        return null;
    }

    /**
     * The full save data is written only to read the head drop chance from ArmorDropChances (list
     * of floats, type 5), falling back to 0.085 when the list is too short.
     */
    private static void hire(ServerLevel level, ParkData data, final Mob mob,
                             final ParkData.Facility facility) {
        CompoundTag snapshot = new CompoundTag();
        mob.addAdditionalSaveData(snapshot);
        CompoundTag state = new CompoundTag();
        state.putUUID("Owner", facility.owner());
        state.putUUID("Facility", facility.id());
        state.putLong("Home", facility.pos().asLong());
        // saveOptional stores an empty head as an empty tag, which parseOptional in release turns
        // back into an empty stack.
        state.put("OriginalHead", mob.getItemBySlot(EquipmentSlot.HEAD)
            .saveOptional(level.registryAccess()));
        ListTag chances = snapshot.getList("ArmorDropChances", 5);
        state.putFloat("OriginalHeadDropChance",
            chances.size() > EquipmentSlot.HEAD.getIndex()
                ? chances.getFloat(EquipmentSlot.HEAD.getIndex()) : 0.085F);
        state.putBoolean("OriginalAggressive", mob.isAggressive());
        if (mob.getTarget() != null) {
            state.putUUID("OriginalTarget", mob.getTarget().getUUID());
        }
        if (mob.getLastHurtByMob() != null) {
            state.putUUID("OriginalAttacker", mob.getLastHurtByMob().getUUID());
        }
        if (mob instanceof IronGolem iron) {
            state.putBoolean("OriginalPlayerCreated", iron.isPlayerCreated());
            state.putInt("OriginalAngerTime", iron.getRemainingPersistentAngerTime());
            if (iron.getPersistentAngerTarget() != null) {
                state.putUUID("OriginalAngerTarget", iron.getPersistentAngerTarget());
            }
        }
        // The snow golem's pumpkin flag is saved and then cleared; release sets it back from the
        // snapshot.
        if (mob instanceof SnowGolem snow) {
            state.putBoolean("OriginalPumpkin", snow.hasPumpkin());
            snow.setPumpkin(false);
        }
        // A fresh Issue id per hire is stamped on the hat, so release can tell this hat from any
        // other security hat.
        UUID issue = UUID.randomUUID();
        state.putUUID("Issue", issue);
        state.putBoolean("IssuedHat", true);
        ItemStack hat = new ItemStack(AmusementContent.SECURITY_HAT.get());
        CompoundTag hatTag = new CompoundTag();
        hatTag.putUUID(ISSUED_KEY, issue);
        hat.set(DataComponents.CUSTOM_DATA, CustomData.of(hatTag));
        mob.getPersistentData().put(GUARD_KEY, state);
        mob.setItemSlot(EquipmentSlot.HEAD, hat);
        // A head drop chance of 1.0 makes the worn head item always drop while employed; the
        // original head is added separately in drops.
        mob.setDropChance(EquipmentSlot.HEAD, 1.0F);
        // Adding the goal here means the next tick does not count this guard as first.
        mob.goalSelector.addGoal(0, new SecurityGoal(mob));
        data.guard(mob.getUUID(), facility.owner(), facility.pos(), true);
    }

    private static void release(ServerLevel level, ParkData data, final Mob mob,
                                final CompoundTag state) {
        UUID owner = state.getUUID("Owner");
        // Pursuit is cleared while the state still holds Target, then the goals are removed from a
        // copy so the live goal collection is not changed while being iterated.
        clearPursuit(level, mob, state);
        for (WrappedGoal wrapped : List.copyOf(mob.goalSelector.getAvailableGoals())) {
            if (wrapped.getGoal() instanceof SecurityGoal) {
                mob.goalSelector.removeGoal(wrapped.getGoal());
            }
        }
        ItemStack current = mob.getItemBySlot(EquipmentSlot.HEAD);
        CompoundTag hatTag = current.getOrDefault(DataComponents.CUSTOM_DATA,
            CustomData.EMPTY).copyTag();
        // The worn item counts as the issued hat only if it is the security hat and carries this
        // hire's Issue id.
        boolean issued = state.getBoolean("IssuedHat") && state.hasUUID("Issue")
            && hatTag.hasUUID(ISSUED_KEY) && state.getUUID("Issue").equals(hatTag.getUUID(ISSUED_KEY))
            && current.is(AmusementContent.SECURITY_HAT.get());
        ItemStack original = ItemStack.parseOptional(level.registryAccess(),
            state.getCompound("OriginalHead"));
        // If the head holds something other than the issued hat, that item stays and the original
        // is dropped at the mob instead; an empty head or the issued hat is replaced by the
        // original.
        if (!current.isEmpty() && !issued) {
            if (!original.isEmpty()) {
                mob.spawnAtLocation(original);
            }
        } else {
            mob.setItemSlot(EquipmentSlot.HEAD, original);
        }
        mob.setDropChance(EquipmentSlot.HEAD, state.getFloat("OriginalHeadDropChance"));
        if (mob instanceof SnowGolem snow) {
            snow.setPumpkin(state.getBoolean("OriginalPumpkin"));
        }
        // The anger target is restored unless it has since become a manager, in which case anger
        // is cleared and its time set to 0.
        if (mob instanceof IronGolem iron) {
            iron.setPlayerCreated(state.getBoolean("OriginalPlayerCreated"));
            UUID anger = state.hasUUID("OriginalAngerTarget")
                ? state.getUUID("OriginalAngerTarget") : null;
            boolean protectedTarget = anger != null && data.isManager(owner, anger);
            if (protectedTarget) {
                anger = null;
            }
            iron.setPersistentAngerTarget(anger);
            iron.setRemainingPersistentAngerTime(protectedTarget ? 0
                : state.getInt("OriginalAngerTime"));
        }
        // With GUARD_KEY gone, isGuard turns false for this mob; the saved target and attacker are
        // restored only if still alive and not friendly.
        mob.getPersistentData().remove(GUARD_KEY);
        mob.setTarget(savedLiving(level, data, owner, state, "OriginalTarget"));
        mob.setLastHurtByMob(savedLiving(level, data, owner, state, "OriginalAttacker"));
        mob.setAggressive(state.getBoolean("OriginalAggressive"));
        data.guard(mob.getUUID(), owner, BlockPos.of(state.getLong("Home")), false);
    }

    /**
     * Looks the UUID up in this level only; returns null if the key is absent, the entity is
     * missing, dead, or friendly to the owner.
     */
    private static LivingEntity savedLiving(ServerLevel level, ParkData data, final UUID owner,
                                            final CompoundTag state, final String key) {
        return state.hasUUID(key) && level.getEntity(state.getUUID(key))
            instanceof LivingEntity living && living.isAlive()
            && !friendly(data, owner, living) ? living : null;
    }

    /**
     * Reason 1 is breaking and 2 is attacking; nothing is recorded for friendly offenders or when
     * the owner's settings do not punish that kind.
     */
    public static void reportOffense(ServerLevel level, final UUID owner, LivingEntity offender,
                                     final boolean breaking) {
        if (owner == null || offender.level() != level || !offender.isAlive() || offender.isSpectator()) {
            return;
        }
        ParkData data = ParkData.get(level);
        int reason = breaking ? 1 : 2;
        if (friendly(data, owner, offender) || !punishment(data, owner, reason)) {
            return;
        }
        long now = level.getGameTime();
        Map<OffenseKey, Offense> offenses = OFFENSES.computeIfAbsent(level, ignored -> new HashMap<>());
        OffenseKey key = new OffenseKey(owner, offender.getUUID());
        Offense old = offenses.get(key);
        // Reports for the same owner and offender within 10 ticks are ignored, whatever their
        // kind; a hit seen by both attack and damaged in one tick is therefore counted once.
        if (old != null && now - old.last < DEDUP_TICKS) {
            return;
        }
        // At 4096 entries expired ones are purged first; if the map is still full, only an
        // already-known pair can be updated.
        if (offenses.size() >= 4096) {
            offenses.entrySet().removeIf(e -> e.getValue().until <= now);
        }
        if (offenses.size() >= 4096 && !offenses.containsKey(key)) {
            return;
        }
        // Example: a report at tick 1000 lasts until 1600; another at 1005 is ignored, and one at
        // 1010 extends it to 1610.
        offenses.put(key, new Offense(now, now + OFFENSE_LIFETIME, reason));
        // Each live golem guard of this owner with a valid home that finds the offender eligible
        // has its pursuit overwritten, even if it was chasing someone else.
        for (UUID id : data.guards(owner)) {
            if (level.getEntity(id) instanceof Mob mob && golem(mob)) {
                CompoundTag state = mob.getPersistentData().getCompound(GUARD_KEY);
                if (owner.equals(guardOwner(mob)) && validHome(data, state)
                        && eligible(data, owner, mob, offender)) {
                    pursue(state, offender, reason, now + OFFENSE_LIFETIME);
                }
            }
        }
    }

    /**
     * Reason 0 or any other value yields false, so blacklist pursuits never count as punishment
     * here.
     */
    private static boolean punishment(ParkData data, final UUID owner, final int reason) {
        return reason == 1 ? data.punishBreaking(owner) : reason == 2 && data.punishAttacking(owner);
    }

    /**
     * Both guard and target must stand inside the owner's area and within 40 blocks of each other;
     * creative players, spectators and friendly entities are excluded.
     */
    private static boolean eligible(ParkData data, final UUID owner, Mob guard, final LivingEntity target) {
        return target != guard && target.isAlive() && !target.isSpectator()
            && !(target instanceof Player p && p.isCreative()) && !friendly(data, owner, target)
            && target.level() == guard.level()
            && guard.distanceToSqr(target) <= PURSUIT_RANGE * PURSUIT_RANGE
            && data.inArea(owner, guard.blockPosition())
            && data.inArea(owner, target.blockPosition());
    }

    /**
     * Writes into the compound passed in; callers pass the guard's own GUARD_KEY compound, so the
     * fields persist on the mob.
     */
    private static void pursue(CompoundTag state, final LivingEntity offender,
                               final int reason, final long until) {
        state.putUUID("Target", offender.getUUID());
        state.putInt("Reason", reason);
        state.putLong("Until", until);
    }

    /**
     * Returns the pursued entity while the chase is still justified, else null; SecurityGoal, tick
     * and damaged all depend on this single check.
     */
    private static LivingEntity pursuit(ServerLevel level, ParkData data, Mob guard,
                                        final CompoundTag state) {
        if (!state.hasUUID("Target") || !validHome(data, state)) {
            return null;
        }
        UUID owner = state.getUUID("Owner");
        if (!(level.getEntity(state.getUUID("Target")) instanceof LivingEntity target)) {
            return null;
        }
        // An offender who has left the owner's area loses its offense entry, so later scans will
        // not pick it again for that offense.
        if (!data.inArea(owner, target.blockPosition())) {
            Map<OffenseKey, Offense> offenses = OFFENSES.get(level);
            if (offenses != null) {
                offenses.remove(new OffenseKey(owner, target.getUUID()));
            }
        }
        if (!eligible(data, owner, guard, target)) {
            return null;
        }
        int reason = state.getInt("Reason");
        // Reason 0 holds only while the target stays blacklisted; other reasons hold while
        // unexpired and still punished.
        return reason == 0 ? (data.blacklisted(owner, target) ? target : null)
            : state.getLong("Until") > level.getGameTime() && punishment(data, owner, reason) ? target : null;
    }

    /**
     * Only a target or revenge target matching the pursued UUID is cleared, so unrelated
     * aggression remains.
     */
    private static void clearPursuit(ServerLevel level, Mob guard, final CompoundTag state) {
        if (!state.hasUUID("Target")) {
            return;
        }
        UUID old = state.getUUID("Target");
        if (guard.getTarget() != null && old.equals(guard.getTarget().getUUID())) {
            guard.setTarget(null);
        }
        if (guard.getLastHurtByMob() != null && old.equals(guard.getLastHurtByMob().getUUID())) {
            guard.setLastHurtByMob(null);
        }
        guard.getNavigation().stop();
        state.remove("Target");
        state.remove("Reason");
        state.remove("Until");
    }

    /**
     * Runs last, even on cancelled events, and replaces any friendly target with null.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void targetChanged(final LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || !isGuard(mob)) {
            return;
        }
        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (target != null && friendly(ParkData.get(level), guardOwner(mob), target)) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * Hitting an item frame on a ring table counts as breaking for the table's owner; hitting a
     * merchant counts as attacking for its facility's owner.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void attack(final AttackEntityEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        if (event.getTarget() instanceof ItemFrame frame) {
            RingTableBlockEntity table = RingTableBlockEntity.find(level, frame.getPos());
            if (table != null) {
                reportOffense(level, table.ownerId(), event.getEntity(), true);
            }
        } else if (event.getTarget().getType().is(AmusementContent.MERCHANTS)) {
            reportMerchant(level, event.getTarget(), event.getEntity());
        }
    }

    /**
     * Reports to the owner of the first facility whose merchant UUID matches; a merchant with no
     * facility is ignored.
     */
    private static void reportMerchant(ServerLevel level, Entity merchant, final LivingEntity attacker) {
        for (ParkData.Facility facility : ParkData.get(level).facilities()) {
            if (merchant.getUUID().equals(facility.merchant())) {
                reportOffense(level, facility.owner(), attacker, false);
                return;
            }
        }
    }

    /**
     * Damage dealt by a guard is cancelled when its home is invalid, the victim is friendly, or
     * the victim is blacklisted but not the offender of a punitive pursuit, so blacklist-only
     * targets are pushed but not hurt.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void damaged(final LivingIncomingDamageEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        if (event.getSource().getEntity() instanceof Mob guard && isGuard(guard)) {
            ParkData data = ParkData.get(level);
            UUID owner = guardOwner(guard);
            CompoundTag state = guard.getPersistentData().getCompound(GUARD_KEY);
            boolean actualOffender = state.hasUUID("Target") && state.getInt("Reason") != 0
                && event.getEntity().getUUID().equals(state.getUUID("Target"))
                && pursuit(level, data, guard, state) != null;
            if (!validHome(data, state) || friendly(data, owner, event.getEntity())
                    || data.blacklisted(owner, event.getEntity()) && !actualOffender) {
                event.setCanceled(true);
            }
        }
        // Merchant damage from any living source is reported as attacking, independent of the
        // guard check above.
        if (event.getEntity().getType().is(AmusementContent.MERCHANTS)
                && event.getSource().getEntity() instanceof LivingEntity attacker) {
            reportMerchant(level, event.getEntity(), attacker);
        }
    }

    /**
     * Any living source damaging a ring-table item frame is reported as breaking; unlike most
     * handlers here it skips cancelled events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void frameDamaged(final EntityInvulnerabilityCheckEvent event) {
        if (event.getEntity() instanceof ItemFrame frame
                && frame.level() instanceof ServerLevel level
                && event.getSource().getEntity() instanceof LivingEntity attacker) {
            RingTableBlockEntity table = RingTableBlockEntity.find(level, frame.getPos());
            if (table != null) {
                reportOffense(level, table.ownerId(), attacker, true);
            }
        }
    }

    /**
     * Only the START action is reported, so holding the button does not repeat the report; the
     * later break event is caught by deduplication.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void leftClick(final PlayerInteractEvent.LeftClickBlock event) {
        if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START
                && event.getLevel() instanceof ServerLevel level) {
            reportBreaking(level, event.getPos(), event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void breaking(final BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            reportBreaking(level, event.getPos(), event.getPlayer());
        }
    }

    /**
     * Owners are gathered in a set so each is reported once: the facility at the block plus every
     * ring table whose item frame hangs on it.
     */
    private static void reportBreaking(ServerLevel level, final BlockPos pos, final Player offender) {
        Set<UUID> owners = new HashSet<>();
        ParkData.Facility facility = ParkData.get(level).facility(pos);
        if (facility != null) {
            owners.add(facility.owner());
        }
        // The one-block inflation catches frames in neighbouring spaces; a frame's position
        // stepped opposite its facing is the block it is attached to.
        for (ItemFrame frame : level.getEntitiesOfClass(ItemFrame.class,
                new AABB(pos).inflate(1.0))) {
            if (!frame.getPos().relative(frame.getDirection().getOpposite()).equals(pos)) {
                continue;
            }
            RingTableBlockEntity table = RingTableBlockEntity.find(level, frame.getPos());
            if (table != null && table.ownerId() != null) {
                owners.add(table.ownerId());
            }
        }
        for (UUID owner : owners) {
            reportOffense(level, owner, offender, true);
        }
    }

    /**
     * Deregisters the guard only if the death was not cancelled by another handler.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void died(final LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof Mob mob)
                || !(mob.level() instanceof ServerLevel level) || !isGuard(mob)) {
            return;
        }
        CompoundTag state = mob.getPersistentData().getCompound(GUARD_KEY);
        ParkData.get(level).guard(mob.getUUID(), state.getUUID("Owner"),
            BlockPos.of(state.getLong("Home")), false);
    }

    /**
     * Adds the pre-hire head item as a drop when mob loot is enabled, then removes OriginalHead
     * from the state so it is not added again.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(final LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || !isGuard(mob)) {
            return;
        }
        CompoundTag state = mob.getPersistentData().getCompound(GUARD_KEY);
        ItemStack original = ItemStack.parseOptional(level.registryAccess(),
            state.getCompound("OriginalHead"));
        if (!original.isEmpty() && level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
            event.getDrops().add(new ItemEntity(level, mob.getX(), mob.getY(), mob.getZ(), original));
        }
        state.remove("OriginalHead");
    }

    /**
     * Only removals that destroy the entity deregister it; unloading a chunk keeps the guard
     * registered.
     */
    @SubscribeEvent
    public static void removed(final EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Mob mob
                && isGuard(mob) && mob.getRemovalReason() != null
                && mob.getRemovalReason().shouldDestroy()) {
            CompoundTag state = mob.getPersistentData().getCompound(GUARD_KEY);
            ParkData.get(level).guard(mob.getUUID(), state.getUUID("Owner"),
                BlockPos.of(state.getLong("Home")), false);
        }
    }

    /**
     * Every 20 ticks, offenses are dropped when expired or when the offender is missing from this
     * level, dead, or outside the owner's area; an empty map is removed entirely.
     */
    @SubscribeEvent
    public static void levelTick(final LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20L != 0L) {
            return;
        }
        Map<OffenseKey, Offense> offenses = OFFENSES.get(level);
        if (offenses == null) {
            return;
        }
        ParkData data = ParkData.get(level);
        offenses.entrySet().removeIf(entry -> {
            if (entry.getValue().until <= level.getGameTime()) {
                return true;
            }
            Entity found = level.getEntity(entry.getKey().offender);
            return !(found instanceof LivingEntity living && living.isAlive()
                && data.inArea(entry.getKey().owner, living.blockPosition()));
        });
        if (offenses.isEmpty()) {
            OFFENSES.remove(level);
        }
    }

    /**
     * PLACEMENTS.remove only clears the stack of the thread that handles this event.
     */
    @SubscribeEvent
    public static void stopping(final ServerStoppingEvent event) {
        OFFENSES.clear();
        PLACEMENTS.remove();
    }

    /**
     * A null level and owner mark a placement that joined must ignore.
     */
    private record Placement(ServerLevel level, UUID owner, BlockPos head, long tick) {
    }

    private record OffenseKey(UUID owner, UUID offender) {
    }

    /**
     * last is the tick of the most recent accepted report, used for deduplication; until is when
     * it stops being punishable.
     */
    private record Offense(long last, long until, int reason) {
    }

    /**
     * Added at priority 0 with MOVE and LOOK flags; it caches no target and asks pursuit again on
     * every check, so clearing GUARD_KEY fields ends it.
     */
    private static final class SecurityGoal extends Goal {
        private final Mob guard;
        /**
         * Ticks until the next hit may land; counts down only while the goal ticks.
         */
        private int attackCooldown;
        /**
         * Ticks until the next path request; start resets it to 0 so the first tick repaths.
         */
        private int repath;

        SecurityGoal(final Mob guard) {
            this.guard = guard;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        private LivingEntity target() {
            return guard.level() instanceof ServerLevel level
                ? pursuit(level, ParkData.get(level), guard,
                    guard.getPersistentData().getCompound(GUARD_KEY)) : null;
        }

        @Override
        public boolean canUse() {
            return target() != null;
        }

        @Override
        public boolean canContinueToUse() {
            return target() != null;
        }

        /**
         * Makes the goal tick every game tick rather than on the selector's reduced schedule.
         */
        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            repath = 0;
        }

        /**
         * Ending the goal for any reason clears the pursuit fields, so tick has to find a target
         * again.
         */
        @Override
        public void stop() {
            if (guard.level() instanceof ServerLevel level) {
                clearPursuit(level, guard, guard.getPersistentData().getCompound(GUARD_KEY));
            }
        }

        @Override
        public void tick() {
            LivingEntity target = target();
            if (target == null) {
                guard.getNavigation().stop();
                return;
            }
            ServerLevel level = (ServerLevel) guard.level();
            CompoundTag state = guard.getPersistentData().getCompound(GUARD_KEY);
            guard.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Repaths every 10 ticks at speed 1.15 instead of every tick.
            if (--repath <= 0) {
                repath = DEDUP_TICKS;
                guard.getNavigation().moveTo(target, 1.15);
            }
            if (attackCooldown > 0) {
                --attackCooldown;
            }
            // 6.25 is 2.5 blocks squared; within that and in sight, the target is nudged every 10
            // ticks of the guard's age.
            if (guard.distanceToSqr(target) <= 6.25
                    && guard.getSensing().hasLineOfSight(target)) {
                if (guard.tickCount % DEDUP_TICKS == 0) {
                    nudgeOut(level, ParkData.get(level), state.getUUID("Owner"), target);
                }
                // Blacklist-only pursuits (reason 0) are only nudged; punitive ones are hit at
                // most once per 20 ticks, iron golems with their own melee attack and others for
                // 1.0 mob damage.
                if (state.getInt("Reason") != 0 && attackCooldown == 0
                        && guard.isWithinMeleeAttackRange(target)) {
                    attackCooldown = 20;
                    if (guard instanceof IronGolem) {
                        guard.doHurtTarget(target);
                    } else {
                        target.hurt(guard.damageSources().mobAttack(guard), 1.0F);
                    }
                }
            }
        }
    }

    /**
     * Per-thread stack of open placements, so nested or concurrent item uses each see their own
     * entry.
     */
    private static final ThreadLocal<Deque<Placement>> PLACEMENTS =
        ThreadLocal.withInitial(ArrayDeque::new);
    private static final StackWalker SPAWN_STACK =
        StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    /**
     * Keyed weakly by level so an unloaded level's offenses can be collected; each level's map
     * holds one entry per owner and offender pair.
     */
    private static final Map<ServerLevel, Map<OffenseKey, Offense>> OFFENSES =
        new WeakHashMap<>();

    // Pushes the target a step toward the closest edge of the owner's area, if the way there is safe
    private static void nudgeOut(ServerLevel level, ParkData data, final UUID owner, LivingEntity target) {
        // A target in the air, riding, or in water, bubbles or lava is left alone.
        if (!target.onGround() || target.isPassenger() || target.isInWaterOrBubble()
                || target.isInLava()) {
            return;
        }
        Vec3 direction = null;
        double shortest = Double.MAX_VALUE;
        // Casts 16 horizontal rays 22.5 degrees apart and probes 2 to 40 blocks out; probes at or
        // past the best distance so far are skipped, so a ray leaving at 8 limits later rays to 2
        // and 4, and ties keep the earlier ray.
        for (int i = 0; i < 16; ++i) {
            Vec3 ray = new Vec3(Math.cos(i * Math.PI / 8.0), 0.0, Math.sin(i * Math.PI / 8.0));
            for (int distance : new int[]{2, 4, 8, 12, 16, 24, 32, 40}) {
                if (distance >= shortest) {
                    break;
                }
                if (!data.inArea(owner, BlockPos.containing(target.position().add(ray.scale(distance))))) {
                    direction = ray;
                    shortest = distance;
                    break;
                }
            }
        }
        if (direction == null) {
            return;
        }
        // The step is 1.5 blocks: the swept box must pass RingGame.loadedPath, stay inside the
        // world border, hit nothing, and have solid floor between 0.05 and 0.6 below its base.
        AABB ahead = target.getBoundingBox().move(direction.scale(1.5));
        AABB swept = target.getBoundingBox().minmax(ahead);
        AABB floor = new AABB(ahead.minX, ahead.minY - 0.6, ahead.minZ,
            ahead.maxX, ahead.minY - 0.05, ahead.maxZ);
        if (!RingGame.loadedPath(level, swept.inflate(1.0))
                || !level.getWorldBorder().isWithinBounds(ahead)
                || !level.noCollision(target, swept)
                || !level.getBlockCollisions(target, floor).iterator().hasNext()) {
            return;
        }
        BlockPos feet = BlockPos.containing(target.position().add(direction.scale(1.5)));
        // The feet block and the one below must hold no fluid and none of the listed hazard
        // blocks.
        for (BlockPos check : List.of(feet, feet.below())) {
            BlockState block = level.getBlockState(check);
            if (!level.getFluidState(check).isEmpty() || block.is(BlockTags.FIRE)
                    || block.is(Blocks.MAGMA_BLOCK) || block.is(Blocks.CACTUS)
                    || block.is(Blocks.CAMPFIRE) || block.is(Blocks.SOUL_CAMPFIRE)
                    || block.is(Blocks.POWDER_SNOW) || block.is(Blocks.SWEET_BERRY_BUSH)) {
                return;
            }
        }
        Vec3 velocity = target.getDeltaMovement();
        // Adds 0.18 along the escape direction to the current horizontal velocity and caps the
        // result at 0.3 (0.09 is 0.3 squared): a standing target gets 0.18, one already moving
        // 0.25 that way gets 0.43 cut to 0.3.
        Vec3 horizontal = new Vec3(velocity.x, 0.0, velocity.z).add(direction.scale(0.18));
        if (horizontal.lengthSqr() > 0.09) {
            horizontal = horizontal.normalize().scale(0.3);
        }
        target.setDeltaMovement(horizontal.x, velocity.y, horizontal.z);
        // Both flags mark the velocity as changed so the server sends it to clients, which players
        // need to actually move.
        target.hasImpulse = true;
        target.hurtMarked = true;
    }
}
