package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.content.drinkalias.effects.DrinkTimedPerks;
import com.soldarel.content.lightbulb.DaylightLampSleep;
import com.soldarel.network.SoldarelNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DeskSleepManager {
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_DESK_SLEEP = GameRules.register(
            "soldarelAllowDeskSleep",
            GameRules.Category.PLAYER,
            GameRules.BooleanValue.create(true, (server, value) -> {
                if (!value.get()) {
                    for (ServerLevel level : server.getAllLevels()) {
                        if (!level.getGameRules().getBoolean(ALLOW_DESK_SLEEP_KEY())) {
                            cancelAll(level);
                        }
                    }
                }
            }));
    private static final Map<ServerLevel, Set<ServerPlayer>> SLEEPERS = new ConcurrentHashMap<>();
    private static final String SLEEPING = "SoldarelDeskSleeping";
    private static final String CHAIR_POS = "SoldarelDeskSleepChair";
    private static final String START_TIME = "SoldarelDeskSleepStart";
    private static final String START_DAY_TIME = "SoldarelDeskSleepStartDayTime";
    private static final String WAKE_DAY_TIME = "SoldarelDeskSleepWakeDayTime";
    private static final String REMAINING_TICKS = "SoldarelDeskSleepRemainingTicks";
    private static final String SLEEP_SKIP_READY = "SoldarelDeskSleepSkipReady";
    private static final int SLEEP_SETTLE_TICKS = 100;
    private static final int MIN_SLEEP_DURATION = 6000;
    private static final int MAX_SLEEP_DURATION = 18000;
    private static final int MIN_DISTINCT_WAKE_GAP = 1000; // One in-game hour.
    private static final int ALARM_WAKE_RADIUS = 16;

    // Lets the game rule callback refer to the key from inside its own initializer.
    private static GameRules.Key<GameRules.BooleanValue> ALLOW_DESK_SLEEP_KEY() {
        return ALLOW_DESK_SLEEP;
    }

    private DeskSleepManager() {
    }

    public static void init() {
    }

    public static boolean allowed(ServerLevel level) {
        return level.getGameRules().getBoolean(ALLOW_DESK_SLEEP);
    }

    private static void track(ServerPlayer player) {
        SLEEPERS.computeIfAbsent(player.serverLevel(), ignored -> ConcurrentHashMap.newKeySet()).add(player);
    }

    private static void untrack(ServerPlayer player) {
        for (Set<ServerPlayer> players : SLEEPERS.values()) {
            players.remove(player);
        }
    }

    public static void clearRuntimeIndex() {
        SLEEPERS.clear();
    }

    public static void resetPlayer(ServerPlayer player) {
        untrack(player);
        clearSleepData(player);
    }

    private static void cancelAll(ServerLevel level) {
        Set<ServerPlayer> players = SLEEPERS.get(level);
        if (players != null) {
            for (ServerPlayer player : List.copyOf(players)) {
                stopSleeping(player);
            }
        }
    }

    private static BlockState loadedState(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public static void requestSleep(ServerPlayer player, BlockPos deskPos) {
        if (player.isSpectator() || !player.isAlive() || player.isSleeping() || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (!allowed(level)) {
            player.displayClientMessage(Component.translatable("message.soldarel.desk_sleep_disabled"), true);
            return;
        }
        if (DrinkTimedPerks.preventsSleep(player)) {
            player.displayClientMessage(Component.translatable("drinkalias.soldarel.caffeine_no_sleep"), true);
            return;
        }
        if (isDeskSleeping(player) || player.distanceToSqr(deskPos.getX() + 0.5, deskPos.getY() + 0.5, deskPos.getZ() + 0.5) > 64) {
            return;
        }
        BlockPos chairPos = SchoolChairManager.chairPosition(player);
        if (chairPos == null || !loadedState(level, deskPos).is(Soldarel.SCHOOL_DESK.get())) {
            return;
        }
        BlockState chairState = loadedState(level, chairPos);
        if (!(chairState.getBlock() instanceof SchoolChairBlock)) {
            return;
        }
        Direction facing = chairState.getValue(SchoolChairBlock.FACING);
        if (!chairPos.relative(facing).equals(deskPos)) {
            return;
        }
        if (DaylightLampSleep.preventsSleep(player)) {
            DaylightLampSleep.message(player);
            return;
        }

        player.getPersistentData().putBoolean(SLEEPING, true);
        player.getPersistentData().putLong(CHAIR_POS, chairPos.asLong());
        long startTime = level.getGameTime();
        player.getPersistentData().putLong(START_TIME, startTime);
        player.getPersistentData().putLong(START_DAY_TIME, level.getDayTime());
        player.getPersistentData().putInt(REMAINING_TICKS, level.random.nextInt(MIN_SLEEP_DURATION, MAX_SLEEP_DURATION + 1));
        player.getPersistentData().remove(SLEEP_SKIP_READY);
        assignPersonalWakeTarget(level, player, level.getDayTime());
        player.setDeltaMovement(0.0, 0.0, 0.0);
        SchoolChairManager.clampServerFacing(player, facing);
        track(player);
        sync(player, true);
    }

    public static void afterPlayerTick(ServerPlayer player) {
        if (!isDeskSleeping(player)) {
            return;
        }
        if (player.tickCount % 10 == 0 && DaylightLampSleep.preventsSleep(player)) {
            stopSleeping(player);
            DaylightLampSleep.message(player);
            return;
        }
        if (DrinkTimedPerks.preventsSleep(player)) {
            stopSleeping(player);
            return;
        }

        BlockPos chairPos = chairPosition(player);
        if (chairPos == null || !(player.level() instanceof ServerLevel level)) {
            stopSleeping(player);
            return;
        }
        BlockState chairState = loadedState(level, chairPos);
        if (!allowed(level)
                || !player.isAlive()
                || player.isSpectator()
                || !(chairState.getBlock() instanceof SchoolChairBlock)
                || !SchoolChairManager.isSeatedAt(player, chairPos)
                || !loadedState(level, chairPos.relative(chairState.getValue(SchoolChairBlock.FACING))).is(Soldarel.SCHOOL_DESK.get())) {
            stopSleeping(player);
            return;
        }

        track(player);
        SchoolChairManager.clampServerFacing(player, chairState.getValue(SchoolChairBlock.FACING));
        if (player.tickCount % 20 == 0) {
            sync(player, true);
        }
    }

    public static void tick(ServerLevel level) {
        if (!allowed(level)) {
            cancelAll(level);
            return;
        }
        Set<ServerPlayer> tracked = SLEEPERS.get(level);
        if (tracked == null || tracked.isEmpty()) {
            return;
        }

        List<ServerPlayer> deskSleepers = new ArrayList<>(tracked);
        for (ServerPlayer player : deskSleepers) {
            if (player.serverLevel() != level || !player.isAlive() || player.isSpectator() || !isDeskSleeping(player)) {
                stopSleeping(player);
            }
        }
        deskSleepers.removeIf(player -> !isDeskSleeping(player) || player.serverLevel() != level);
        // Wake sleepers whose own wake-up time has already been reached.
        for (ServerPlayer player : deskSleepers) {
            if (hasWakeTarget(player) && level.getDayTime() >= player.getPersistentData().getLong(WAKE_DAY_TIME)) {
                applyNumbHandForPillowlessDeskSleep(level, player, sleptDayTicks(level, player));
                stopSleeping(player);
            }
        }
        deskSleepers.removeIf(player -> !isDeskSleeping(player));
        if (deskSleepers.isEmpty()) {
            return;
        }

        int activePlayers = 0;
        int asleepPlayers = deskSleepers.size();
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator()) {
                activePlayers++;
                if (player.isSleeping() && !isDeskSleeping(player)) {
                    asleepPlayers++;
                }
            }
        }
        int required = Math.max(1, Mth.ceil(activePlayers * level.getGameRules().getInt(GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE) / 100.0F));

        if (level.getGameTime() % 20L == 0L) {
            for (ServerPlayer player : deskSleepers) {
                player.displayClientMessage(Component.translatable("sleep.players_sleeping", asleepPlayers, required), true);
            }
        }

        List<ServerPlayer> newlySettledDeskSleepers = deskSleepers.stream()
                .filter(player -> !player.getPersistentData().getBoolean(SLEEP_SKIP_READY))
                .filter(player -> level.getGameTime() - player.getPersistentData().getLong(START_TIME) >= SLEEP_SETTLE_TICKS)
                .toList();

        if (asleepPlayers < required || newlySettledDeskSleepers.isEmpty()) {
            return;
        }
        for (ServerPlayer player : newlySettledDeskSleepers) {
            player.getPersistentData().putBoolean(SLEEP_SKIP_READY, true);
        }

        long dayTimeBeforeSleepSkip = level.getDayTime();
        ServerPlayer nextSleeper = deskSleepers.stream()
                .filter(DeskSleepManager::hasWakeTarget)
                .min(Comparator.comparingLong(player -> player.getPersistentData().getLong(WAKE_DAY_TIME)))
                .orElse(null);
        if (nextSleeper == null) {
            return;
        }
        int skipTicks = (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, nextSleeper.getPersistentData().getLong(WAKE_DAY_TIME) - dayTimeBeforeSleepSkip));
        level.setDayTime(level.getDayTime() + skipTicks);
        advanceNearbyAlarms(level, deskSleepers, skipTicks);
        if (isDeskSleeping(nextSleeper)) {
            applyNumbHandForPillowlessDeskSleep(level, nextSleeper, sleptDayTicks(level, nextSleeper));
            stopSleeping(nextSleeper);
        }
    }

    public static boolean hasDeskSleepers(ServerLevel level) {
        Set<ServerPlayer> tracked = SLEEPERS.get(level);
        return allowed(level) && tracked != null && !tracked.isEmpty();
    }

    public static boolean isDeskSleeping(ServerPlayer player) {
        return player.getPersistentData().getBoolean(SLEEPING);
    }

    public static boolean blockChalkWithDeskBooks(ServerPlayer player, Vec3 projectileMotion) {
        SchoolDeskBlockEntity desk = deskInFrontOfSleeper(player);
        return desk != null && desk.ejectBooksForChalkShield(projectileMotion) > 0;
    }

    /** Books on the desk act as cover: the taller the stack, the sooner monsters in front lose the player. */
    public static void applyDeskBookCover(Mob mob) {
        if (!(mob.getTarget() instanceof ServerPlayer player) || !isDeskSleeping(player)) {
            return;
        }
        BlockPos chairPos = chairPosition(player);
        SchoolDeskBlockEntity desk = deskInFrontOfSleeper(player);
        if (chairPos == null || desk == null) {
            return;
        }
        BlockState chairState = player.level().getBlockState(chairPos);
        if (!(chairState.getBlock() instanceof SchoolChairBlock)) {
            return;
        }

        Direction forward = chairState.getValue(SchoolChairBlock.FACING);
        double forwardDistance = (mob.getX() - player.getX()) * forward.getStepX()
                + (mob.getZ() - player.getZ()) * forward.getStepZ();
        int bookHeight = desk.tallestReadableBookStack();
        if (forwardDistance <= 0 || bookHeight <= 0) {
            return;
        }

        double normalRange = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        double coveredRange = Math.max(2.0, normalRange / (1.0 + bookHeight * 0.75));
        if (mob.distanceToSqr(player) > coveredRange * coveredRange) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    public static void wakePlayersNear(ServerLevel level, BlockPos alarmPos, double radius) {
        double radiusSquared = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(alarmPos.getX() + 0.5, alarmPos.getY() + 0.5, alarmPos.getZ() + 0.5) > radiusSquared) {
                continue;
            }
            if (isDeskSleeping(player)) {
                stopSleeping(player);
            } else if (player.isSleeping()) {
                player.stopSleepInBed(true, true);
            }
        }
        AABB alarmArea = new AABB(alarmPos).inflate(radius);
        for (Villager villager : level.getEntitiesOfClass(Villager.class, alarmArea, Villager::isSleeping)) {
            villager.stopSleeping();
        }
    }

    public static void stopSleeping(ServerPlayer player) {
        untrack(player);
        if (!isDeskSleeping(player)) {
            return;
        }
        clearSleepData(player);
        sync(player, false);
    }

    private static void clearSleepData(ServerPlayer player) {
        player.getPersistentData().remove(SLEEPING);
        player.getPersistentData().remove(CHAIR_POS);
        player.getPersistentData().remove(START_TIME);
        player.getPersistentData().remove(START_DAY_TIME);
        player.getPersistentData().remove(WAKE_DAY_TIME);
        player.getPersistentData().remove(REMAINING_TICKS);
        player.getPersistentData().remove(SLEEP_SKIP_READY);
    }

    private static BlockPos chairPosition(ServerPlayer player) {
        return player.getPersistentData().contains(CHAIR_POS) ? BlockPos.of(player.getPersistentData().getLong(CHAIR_POS)) : null;
    }

    private static int randomWakeTargetTicks(ServerPlayer player) {
        return Math.max(MIN_SLEEP_DURATION, player.getPersistentData().getInt(REMAINING_TICKS));
    }

    private static void assignPersonalWakeTarget(ServerLevel level, ServerPlayer player, long currentDayTime) {
        int alarmTicks = audibleAlarmTicks(level, player);
        long candidate = currentDayTime + (alarmTicks >= 0 ? alarmTicks : randomWakeTargetTicks(player));
        if (alarmTicks < 0) {
            // Random wake-ups are kept at least MIN_DISTINCT_WAKE_GAP away from other sleepers' targets;
            // alarm-based wake-ups keep their exact time.
            List<Long> existingTargets = level.players().stream()
                    .filter(other -> other != player && isDeskSleeping(other) && hasWakeTarget(other))
                    .map(other -> other.getPersistentData().getLong(WAKE_DAY_TIME))
                    .sorted()
                    .toList();
            for (long target : existingTargets) {
                if (candidate > target - MIN_DISTINCT_WAKE_GAP && candidate < target + MIN_DISTINCT_WAKE_GAP) {
                    candidate = target + MIN_DISTINCT_WAKE_GAP;
                }
            }
        }
        player.getPersistentData().putLong(WAKE_DAY_TIME, candidate);
    }

    private static boolean hasWakeTarget(ServerPlayer player) {
        return player.getPersistentData().contains(WAKE_DAY_TIME);
    }

    /** Measures the slept time in world day time rather than game time. */
    private static int sleptDayTicks(ServerLevel level, ServerPlayer player) {
        long start = player.getPersistentData().getLong(START_DAY_TIME);
        return (int) Mth.clamp(level.getDayTime() - start, 0L, Integer.MAX_VALUE);
    }

    private static int audibleAlarmTicks(ServerLevel level, ServerPlayer player) {
        return audibleAlarmDesks(level, player).values().stream()
                .mapToInt(SchoolDeskBlockEntity::nextArmedAlarmTicks)
                .filter(ticks -> ticks >= 0)
                .min()
                .orElse(-1);
    }

    // Advances the armed alarms of desks near the sleepers by the skipped time.
    private static void advanceNearbyAlarms(ServerLevel level, List<ServerPlayer> sleepers, int elapsedTicks) {
        Map<BlockPos, SchoolDeskBlockEntity> desks = new HashMap<>();
        for (ServerPlayer player : sleepers) {
            desks.putAll(audibleAlarmDesks(level, player));
        }
        for (SchoolDeskBlockEntity desk : desks.values()) {
            desk.advanceArmedAlarms(elapsedTicks);
        }
    }

    private static Map<BlockPos, SchoolDeskBlockEntity> audibleAlarmDesks(ServerLevel level, ServerPlayer player) {
        Map<BlockPos, SchoolDeskBlockEntity> desks = new HashMap<>();
        BlockPos center = player.blockPosition();
        double maxDistanceSquared = ALARM_WAKE_RADIUS * ALARM_WAKE_RADIUS;
        for (int cx = (center.getX() - ALARM_WAKE_RADIUS) >> 4; cx <= (center.getX() + ALARM_WAKE_RADIUS) >> 4; cx++) {
            for (int cz = (center.getZ() - ALARM_WAKE_RADIUS) >> 4; cz <= (center.getZ() + ALARM_WAKE_RADIUS) >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (var entry : chunk.getBlockEntities().entrySet()) {
                    BlockPos pos = entry.getKey();
                    if (entry.getValue() instanceof SchoolDeskBlockEntity desk
                            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= maxDistanceSquared
                            && desk.nextArmedAlarmTicks() >= 0) {
                        desks.put(pos, desk);
                    }
                }
            }
        }
        return desks;
    }

    private static void applyNumbHandForPillowlessDeskSleep(ServerLevel level, ServerPlayer player, int sleepDurationTicks) {
        SchoolDeskBlockEntity desk = deskInFrontOfSleeper(player);
        if (desk == null || desk.hasSurfacePillow()) {
            return;
        }

        double durationProgress = Mth.clamp((sleepDurationTicks - MIN_SLEEP_DURATION) / (double) (MAX_SLEEP_DURATION - MIN_SLEEP_DURATION), 0.0, 1.0);
        double chance = SoldarelConfig.COMMON.schoolDeskNumbHandChanceWithoutPillow.get() * (0.35 + 0.65 * durationProgress);
        if (level.random.nextDouble() >= chance) {
            return;
        }
        player.addEffect(new MobEffectInstance(
                Soldarel.NUMB_HAND_EFFECT,
                SoldarelConfig.COMMON.schoolDeskNumbHandDurationTicks.get(),
                0,
                false,
                false,
                true));
    }

    private static SchoolDeskBlockEntity deskInFrontOfSleeper(ServerPlayer player) {
        BlockPos chairPos = chairPosition(player);
        if (chairPos == null) {
            return null;
        }
        BlockState chairState = loadedState(player.serverLevel(), chairPos);
        if (!(chairState.getBlock() instanceof SchoolChairBlock)) {
            return null;
        }
        BlockPos deskPos = chairPos.relative(chairState.getValue(SchoolChairBlock.FACING));
        LevelChunk chunk = player.serverLevel().getChunkSource().getChunkNow(deskPos.getX() >> 4, deskPos.getZ() >> 4);
        return chunk != null && chunk.getBlockEntity(deskPos) instanceof SchoolDeskBlockEntity desk ? desk : null;
    }

    private static void sync(ServerPlayer player, boolean sleeping) {
        SoldarelNetwork.syncDeskSleep(player, sleeping);
    }
}
