/*
 * Makes silverfish side with entities for which VerminMorph.active is true. Silverfish cannot
 * target, remember or damage such players, and nearby silverfish are turned on whoever hurts a
 * morphed entity or is hurt by a morphed player. The damage handler feeds wakeNearbySilverfish,
 * which recruits silverfish already in range and then breaks or reverts nearby infested blocks.
 * That work is throttled per level by a Budget that refills each game tick and by a per-chunk
 * alarm cache. release publishes a thread-local Emergence so that emerged can recruit a silverfish
 * joining the level at the released block during that call.
 */
package com.soldarel.content.vermin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.InfestedBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class VerminSilverfishAlliance {
    private static final int HORIZONTAL_RADIUS = 8;
    private static final int VERTICAL_RADIUS = 4;
    private static final int COOLDOWN_TICKS = 20;
    private static final int BLOCKS_PER_ALARM = 8;
    private static final int FISH_PER_ALARM = 16;
    /**
     * 8 * 4 = 32 silverfish examined per alarm at most.
     */
    private static final int CANDIDATES_PER_ALARM = HORIZONTAL_RADIUS * 4;
    private static final net.minecraft.world.level.entity.EntityTypeTest<Entity, Silverfish> SILVERFISH = EntityTypeTest.forClass(Silverfish.class);
    /**
     * Maps a morphed victim to the game tick of its last alarm. Weak keys let entries go once the
     * entity is no longer referenced elsewhere.
     */
    private static final Map<LivingEntity, Long> LAST_HURT = new WeakHashMap<>();
    /**
     * Maps a morphed attacker to its last alarm, so repeated hits on one victim are throttled but
     * a new victim alarms at once.
     */
    private static final Map<LivingEntity, Alarm> LAST_ATTACK = new WeakHashMap<>();
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();
    /**
     * Set only while release runs on this thread; null at all other times.
     */
    private static final ThreadLocal<Emergence> EMERGENCE = new ThreadLocal<>();

    private VerminSilverfishAlliance() {
    }

    /**
     * Only players count; a morphed non-player is still a valid silverfish target.
     */
    private static boolean protectedPlayer(@Nullable LivingEntity entity) {
        return entity instanceof Player && VerminMorph.active(entity);
    }

    /**
     * Spectators, creative players, dead, removed or unattackable entities, and entities in
     * another level are never alarmed against.
     */
    private static boolean validAttacker(ServerLevel level, @Nullable LivingEntity attacker) {
        return attacker != null && attacker.level() == level && attacker.isAlive() && !attacker.isRemoved()
                && !attacker.isSpectator() && attacker.isAttackable()
                && (!(attacker instanceof Player player) || !player.isCreative());
    }

    /**
     * Lowest priority, so it runs after other handlers and strips a protected player they might
     * have left as the new target.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void targeting(LivingChangeTargetEvent event) {
        if (!event.getEntity().level().isClientSide() && event.getEntity() instanceof Silverfish
                && protectedPlayer(event.getNewAboutToBeSetTarget())) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * Runs each server tick before the silverfish updates, dropping a protected player held as
     * target or as last attacker even if it was set without the change-target event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforeTick(EntityTickEvent.Pre event) {
        if (event.getEntity() instanceof Silverfish fish && fish.level() instanceof ServerLevel) {
            if (protectedPlayer(fish.getTarget())) {
                fish.setTarget(null);
                fish.getNavigation().stop();
            }
            if (protectedPlayer(fish.getLastHurtByMob())) {
                fish.setLastHurtByMob(null);
            }
        }
    }

    /**
     * Cancels any incoming damage whose source entity is a silverfish when the victim is a
     * protected player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void incomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level() instanceof ServerLevel && protectedPlayer(event.getEntity())
                && event.getSource().getEntity() instanceof Silverfish) {
            event.setCanceled(true);
        }
    }

    /**
     * Two independent triggers, so one hit can fire both. The first fires when a morphed player
     * hurts something, with the alarm at the player against the victim. The second fires when a
     * morphed entity is hurt, with the alarm at the victim against the attacker.
     */
    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim.level() instanceof ServerLevel level
                && Float.isFinite(event.getNewDamage()) && event.getNewDamage() > 0.0f
                && event.getSource().getEntity() instanceof Player player
                && VerminMorph.active(player) && !player.isSpectator()
                && player != victim && validAttacker(level, victim) && !protectedPlayer(victim)) {
            long now = level.getGameTime();
            Alarm last = LAST_ATTACK.get(player);
            // Example: same victim hit at tick 100 and again at 115 gives 15 < 20, so it is
            // skipped; at 120 it fires. A stored tick later than now, as after the game time goes
            // back, counts as expired.
            if (last == null || !last.target.equals(victim.getUUID())
                    || now < last.tick || now - last.tick >= COOLDOWN_TICKS) {
                LAST_ATTACK.put(player, new Alarm(now, victim.getUUID()));
                wakeNearbySilverfish(level, player.blockPosition(), victim);
            }
        }
        // Cooldown here is per victim, whatever the attacker.
        if (victim.level() instanceof ServerLevel level && VerminMorph.active(victim)
                && !victim.isSpectator() && (!(victim instanceof Player player) || !player.isCreative())
                && Float.isFinite(event.getNewDamage()) && event.getNewDamage() > 0.0f
                && event.getSource().getEntity() instanceof LivingEntity attacker
                && attacker != victim && validAttacker(level, attacker)) {
            long now = level.getGameTime();
            Long last = LAST_HURT.get(victim);
            if (last == null || now < last || now - last >= COOLDOWN_TICKS) {
                LAST_HURT.put(victim, now);
                wakeNearbySilverfish(level, victim.blockPosition(), attacker);
            }
        }
    }

    /**
     * Silently returns off the server thread or when the origin chunk is not already loaded,
     * because getChunkNow never loads chunks.
     */
    public static void wakeNearbySilverfish(ServerLevel level, BlockPos origin, @Nullable LivingEntity attacker) {
        if (!level.getServer().isSameThread() || !validAttacker(level, attacker)
                || protectedPlayer(attacker) || level.isOutsideBuildHeight(origin)
                || level.getChunkSource().getChunkNow(origin.getX() >> 4, origin.getZ() >> 4) == null) {
            return;
        }
        Budget budget = BUDGETS.computeIfAbsent(level, ignored -> new Budget());
        // Recruiting and releasing can fire events that call back in here; nested calls in the
        // same level are dropped.
        if (budget.busy) {
            return;
        }
        long now = level.getGameTime();
        budget.refresh(now);
        // Alarms are deduplicated per chunk column, whichever trigger raised them.
        long area = ChunkPos.asLong(origin.getX() >> 4, origin.getZ() >> 4);
        Alarm last = budget.alarms.get(area);
        // At most 2 pulses per level per tick. The same attacker in the same chunk within 20 ticks
        // is ignored.
        if (budget.pulses <= 0 || (last != null && last.target.equals(attacker.getUUID())
                && now >= last.tick && now - last.tick < COOLDOWN_TICKS)) {
            return;
        }
        budget.pulses -= 1;
        budget.alarms.put(area, new Alarm(now, attacker.getUUID()));
        // LinkedHashMap keeps insertion order, so this evicts the chunk first inserted and caps
        // the cache at 128. Re-putting an existing key does not move it.
        if (budget.alarms.size() > 128) {
            budget.alarms.remove(budget.alarms.keySet().iterator().next());
        }
        budget.busy = true;
        try {
            // The origin block grown by 8, 4, 8 gives a 17 x 9 x 17 search volume.
            AABB bounds = new AABB(origin).inflate(HORIZONTAL_RADIUS, VERTICAL_RADIUS, HORIZONTAL_RADIUS);
            // One-element arrays serve as mutable counters the lambda can update.
            int[] visited = new int[1];
            int[] recruited = new int[1];
            // Stops after 32 visited or 16 recruited, or when the level's per-tick candidates (64)
            // or targets (48) run out. Every visited fish costs a candidate, recruited or not.
            if (budget.candidates > 0 && budget.targets > 0) level.getEntities().get(SILVERFISH, bounds, fish -> {
                visited[0]++;
                budget.candidates--;
                if (recruit(fish, attacker, budget)) recruited[0]++;
                return visited[0] < CANDIDATES_PER_ALARM && recruited[0] < FISH_PER_ALARM
                        && budget.candidates > 0 && budget.targets > 0
                        ? AbortableIterationConsumer.Continuation.CONTINUE
                        : AbortableIterationConsumer.Continuation.ABORT;
            });
            int awakened = 0;
            BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
            // Walk cube shells outward from the origin so the nearest infested blocks wake first
            for (int distance = 0; distance <= HORIZONTAL_RADIUS; distance++) {
                // Vertical reach is clamped at 4. From distance 5 on, only the side walls of each
                // square ring pass the check, 9 layers tall. Example: distance 1 has 26 cells,
                // distance 8 has 9 * 64 = 576, and the whole scan covers 2601 cells, so two pulses
                // fit in 6000 checks.
                int y = Math.min(distance, VERTICAL_RADIUS);
                for (int dy = -y; dy <= y; dy++) {
                    for (int dx = -distance; dx <= distance; dx++) {
                        for (int dz = -distance; dz <= distance; dz++) {
                            if (Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz)) != distance) {
                                continue;
                            }
                            // Leaving through return still runs the finally that clears busy. The
                            // caps are 8 blocks per alarm and 16 per level per tick.
                            if (budget.blockChecks <= 0 || budget.blocks <= 0 || awakened >= BLOCKS_PER_ALARM) {
                                return;
                            }
                            // Only cells on the current shell are charged; cells filtered out
                            // above cost nothing.
                            budget.blockChecks--;
                            position.setWithOffset(origin, dx, dy, dz);
                            if (level.isOutsideBuildHeight(position)) {
                                continue;
                            }
                            LevelChunk chunk = level.getChunkSource().getChunkNow(
                                    position.getX() >> 4, position.getZ() >> 4);
                            if (chunk == null) {
                                continue;
                            }
                            BlockState state = chunk.getBlockState(position);
                            // Both this mod's infested blocks and vanilla InfestedBlock wake.
                            if (state.getBlock() instanceof VerminInfestedBlock || state.getBlock() instanceof InfestedBlock) {
                                budget.blocks--;
                                awakened++;
                                // The scan position is mutable and reused, so an immutable copy is
                                // handed on.
                                release(level, position.immutable(), state, attacker, budget);
                            }
                        }
                    }
                }
            }
        } finally {
            budget.busy = false;
        }
    }

    private static boolean recruit(Silverfish fish, LivingEntity attacker, Budget budget) {
        // A target is taken from the budget before setTarget and is not refunded if the change is
        // refused.
        if (budget.targets <= 0 || !fish.isAlive() || fish.isRemoved() || fish.isNoAi()
                || !validAttacker((ServerLevel) fish.level(), attacker)
                || fish == attacker || protectedPlayer(attacker)
                || !fish.canAttack(attacker) || fish.isAlliedTo(attacker)) {
            return false;
        }
        budget.targets--;
        fish.setTarget(attacker);
        // setTarget goes through the change-target event, which handlers may rewrite, so success
        // is confirmed by reading the target back.
        if (fish.getTarget() != attacker) {
            return false;
        }
        fish.getNavigation().stop();
        return true;
    }

    @SuppressWarnings("deprecation")
    private static void release(ServerLevel level, BlockPos pos, BlockState state, LivingEntity attacker, Budget budget) {
        // The previous value is kept so nested releases restore the outer context.
        Emergence previous = EMERGENCE.get();
        EMERGENCE.set(new Emergence(level, pos, attacker, budget));
        try {
            // Never added to the level. It exists only so canEntityGrief can judge the
            // mob-griefing rule for a silverfish at this block.
            Silverfish source = EntityType.SILVERFISH.create(level);
            if (source == null) {
                return;
            }
            source.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0f, 0.0f);
            boolean grief = EventHooks.canEntityGrief(level, source);
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            // Skips the block unless it still holds exactly the scanned state.
            if (chunk == null || chunk.getBlockState(pos) != state) {
                return;
            }
            if (state.getBlock() instanceof VerminInfestedBlock) {
                // Without griefing, this mod's blocks are left untouched.
                if (grief) VerminInfestedBlock.release(level, pos, attacker, false);
                return;
            }
            InfestedBlock infested = (InfestedBlock) (Object) state.getBlock();
            // With griefing, the block becomes its fluid's legacy block (air when dry, water when
            // waterlogged). Otherwise it reverts to its host block and no silverfish comes out.
            BlockState replacement = grief ? state.getFluidState().createLegacyBlock() : infested.hostStateByInfested(state);
            // Flags include no neighbour update, so surrounding blocks are not notified.
            if (!level.setBlock(pos, replacement, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE, 0)) {
                return;
            }
            if (grief) {
                level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
                // For vanilla infested blocks this is where the silverfish spawns; its join event
                // reaches emerged while EMERGENCE is still set.
                state.spawnAfterBreak(level, pos, ItemStack.EMPTY, false);
            }
        } finally {
            if (previous == null) {
                EMERGENCE.remove();
            } else {
                EMERGENCE.set(previous);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void emerged(EntityJoinLevelEvent event) {
        Emergence emergence = EMERGENCE.get();
        if (emergence != null && !emergence.claimed && !event.loadedFromDisk()
                && event.getLevel() == emergence.level
                && event.getEntity() instanceof Silverfish fish
                && fish.blockPosition().equals(emergence.pos)) {
            emergence.claimed = true;
            recruit(fish, emergence.attacker, emergence.budget);
        }
    }

    /**
     * Records when an alarm fired and against whom, for player cooldowns and per-chunk
     * deduplication.
     */
    private record Alarm(long tick, UUID target) {
    }

    /**
     * Per-level allowance that refills on the first alarm of each new game tick. The alarm cache
     * and busy flag persist across ticks.
     */
    private static final class Budget {
        final Map<Long, Alarm> alarms = new LinkedHashMap<>();
        /**
         * Long.MIN_VALUE never equals a real game time, so the first refresh always fills the
         * counters.
         */
        long tick = Long.MIN_VALUE;
        int pulses;
        int blockChecks;
        int blocks;
        int candidates;
        int targets;
        boolean busy;

        void refresh(long now) {
            if (tick == now) {
                return;
            }
            tick = now;
            pulses = 2;
            blockChecks = 6000;
            blocks = 16;
            // Per tick: 2 pulses, 6000 cell checks, 16 blocks, 64 candidates and 32 * 2 = 64...
            // no: 64 candidates and 16 * 3 = 48 targets.
            candidates = CANDIDATES_PER_ALARM * 2;
            targets = FISH_PER_ALARM * 3;
        }
    }

    /**
     * Context of the release in progress. claimed ensures at most one joining silverfish is
     * recruited per release.
     */
    private static final class Emergence {
        final ServerLevel level;
        final BlockPos pos;
        final LivingEntity attacker;
        final Budget budget;
        boolean claimed;

        Emergence(ServerLevel level, BlockPos pos, LivingEntity attacker, Budget budget) {
            this.level = level;
            this.pos = pos.immutable();
            this.attacker = attacker;
            this.budget = budget;
        }
    }
}
