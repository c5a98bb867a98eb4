package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.network.SoldarelNetwork;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DeskSleepManager {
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
    private static final int MIN_DISTINCT_WAKE_GAP = 1000;
    private static final int ALARM_WAKE_RADIUS = 16;

    private DeskSleepManager() {
    }

    public static void requestSleep(ServerPlayer player, BlockPos deskPos) {
        if (player.isSpectator() || !player.isAlive() || player.isSleeping() || !(player.level() instanceof ServerLevel level)) return;
        BlockPos chairPos = SchoolChairManager.chairPosition(player);
        if (chairPos == null || !level.getBlockState(deskPos).is(Soldarel.SCHOOL_DESK.get())) return;

        BlockState chairState = level.getBlockState(chairPos);
        if (!(chairState.getBlock() instanceof SchoolChairBlock)) return;
        Direction facing = chairState.getValue(SchoolChairBlock.FACING);
        if (!chairPos.relative(facing).equals(deskPos)) return;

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
        sync(player, true);
    }

    public static void afterPlayerTick(ServerPlayer player) {
        if (!isDeskSleeping(player)) return;
        BlockPos chairPos = chairPosition(player);
        if (chairPos == null || !(player.level() instanceof ServerLevel level)) {
            stopSleeping(player);
            return;
        }
        BlockState chairState = level.getBlockState(chairPos);
        if (!(chairState.getBlock() instanceof SchoolChairBlock) || !SchoolChairManager.isSeatedAt(player, chairPos)
                || !level.getBlockState(chairPos.relative(chairState.getValue(SchoolChairBlock.FACING))).is(Soldarel.SCHOOL_DESK.get())) {
            stopSleeping(player);
            return;
        }

        SchoolChairManager.clampServerFacing(player, chairState.getValue(SchoolChairBlock.FACING));
        if (player.tickCount % 20 == 0) {
            sync(player, true);
        }
    }

    public static void tick(ServerLevel level) {
        List<ServerPlayer> sleepers = level.players().stream().filter(DeskSleepManager::isDeskSleeping).toList();
        if (sleepers.isEmpty()) return;

        for (ServerPlayer player : sleepers) {
            if (!hasWakeTarget(player) || level.getDayTime() < player.getPersistentData().getLong(WAKE_DAY_TIME)) continue;
            applyNumbHandForPillowlessDeskSleep(level, player, sleptDayTicks(level, player));
            stopSleeping(player);
        }

        sleepers = level.players().stream().filter(DeskSleepManager::isDeskSleeping).toList();
        if (sleepers.isEmpty()) return;

        int activePlayers = (int) level.players().stream().filter(player -> !player.isSpectator()).count();
        int sleepingPlayers = sleepers.size() + (int) level.players().stream()
                .filter(player -> !player.isSpectator() && player.isSleeping()).count();
        int requiredPlayers = Math.max(1, Mth.ceil(activePlayers * level.getGameRules().getInt(GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE) / 100.0F));
        for (ServerPlayer player : sleepers) {
            player.displayClientMessage(Component.translatable("sleep.players_sleeping", sleepingPlayers, requiredPlayers), true);
        }

        List<ServerPlayer> settledSleepers = sleepers.stream()
                .filter(player -> !player.getPersistentData().getBoolean(SLEEP_SKIP_READY))
                .filter(player -> level.getGameTime() - player.getPersistentData().getLong(START_TIME) >= SLEEP_SETTLE_TICKS)
                .toList();
        if (sleepingPlayers < requiredPlayers || settledSleepers.isEmpty()) return;
        for (ServerPlayer player : settledSleepers) {
            player.getPersistentData().putBoolean(SLEEP_SKIP_READY, true);
        }

        long beforeSkip = level.getDayTime();
        ServerPlayer target = sleepers.stream()
                .filter(DeskSleepManager::hasWakeTarget)
                .min(Comparator.comparingLong(player -> player.getPersistentData().getLong(WAKE_DAY_TIME)))
                .orElse(null);
        if (target == null) return;
        int delta = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, target.getPersistentData().getLong(WAKE_DAY_TIME) - beforeSkip));
        level.setDayTime(level.getDayTime() + delta);
        advanceNearbyAlarms(level, sleepers, delta);
        if (isDeskSleeping(target)) {
            applyNumbHandForPillowlessDeskSleep(level, target, sleptDayTicks(level, target));
            stopSleeping(target);
        }
    }

    public static boolean hasDeskSleepers(ServerLevel level) {
        return level.players().stream().anyMatch(DeskSleepManager::isDeskSleeping);
    }

    public static boolean isDeskSleeping(ServerPlayer player) {
        return player.getPersistentData().getBoolean(SLEEPING);
    }

    public static boolean blockChalkWithDeskBooks(ServerPlayer player, Vec3 projectileDirection) {
        SchoolDeskBlockEntity desk = deskInFrontOfSleeper(player);
        return desk != null && desk.ejectBooksForChalkShield(projectileDirection) > 0;
    }

    public static void applyDeskBookCover(Mob mob) {
        if (!(mob.getTarget() instanceof ServerPlayer player) || !isDeskSleeping(player)) return;
        BlockPos chairPos = chairPosition(player);
        SchoolDeskBlockEntity desk = deskInFrontOfSleeper(player);
        if (chairPos == null || desk == null) return;
        BlockState chairState = player.level().getBlockState(chairPos);
        if (!(chairState.getBlock() instanceof SchoolChairBlock)) return;
        Direction facing = chairState.getValue(SchoolChairBlock.FACING);
        double frontDistance = (mob.getX() - player.getX()) * facing.getStepX() + (mob.getZ() - player.getZ()) * facing.getStepZ();
        int books = desk.tallestReadableBookStack();
        if (frontDistance <= 0.0 || books <= 0) return;

        double defaultRange = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        double coveredRange = Math.max(2.0, defaultRange / (1.0 + books * 0.75));
        if (mob.distanceToSqr(player) > coveredRange * coveredRange) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    public static void wakePlayersNear(ServerLevel level, BlockPos alarmPos, double radius) {
        double radiusSqr = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(alarmPos.getX() + 0.5, alarmPos.getY() + 0.5, alarmPos.getZ() + 0.5) > radiusSqr) continue;
            if (isDeskSleeping(player)) {
                stopSleeping(player);
            } else if (player.isSleeping()) {
                player.stopSleepInBed(true, true);
            }
        }

        AABB area = new AABB(alarmPos).inflate(radius);
        for (Villager villager : level.getEntitiesOfClass(Villager.class, area, LivingEntity::isSleeping)) {
            villager.stopSleeping();
        }
    }

    public static void stopSleeping(ServerPlayer player) {
        if (!isDeskSleeping(player)) return;
        player.getPersistentData().remove(SLEEPING);
        player.getPersistentData().remove(CHAIR_POS);
        player.getPersistentData().remove(START_TIME);
        player.getPersistentData().remove(START_DAY_TIME);
        player.getPersistentData().remove(WAKE_DAY_TIME);
        player.getPersistentData().remove(REMAINING_TICKS);
        player.getPersistentData().remove(SLEEP_SKIP_READY);
        sync(player, false);
    }

    private static BlockPos chairPosition(ServerPlayer player) {
        return player.getPersistentData().contains(CHAIR_POS) ? BlockPos.of(player.getPersistentData().getLong(CHAIR_POS)) : null;
    }

    private static int randomWakeTargetTicks(ServerPlayer player) {
        return Math.max(MIN_SLEEP_DURATION, player.getPersistentData().getInt(REMAINING_TICKS));
    }

    private static void assignPersonalWakeTarget(ServerLevel level, ServerPlayer player, long currentDayTime) {
        int alarmTicks = audibleAlarmTicks(level, player);
        long wakeTarget = currentDayTime + (alarmTicks >= 0 ? alarmTicks : randomWakeTargetTicks(player));
        if (alarmTicks < 0) {
            List<Long> otherTargets = level.players().stream()
                    .filter(other -> other != player && isDeskSleeping(other) && hasWakeTarget(other))
                    .map(other -> other.getPersistentData().getLong(WAKE_DAY_TIME))
                    .sorted()
                    .toList();
            for (long otherTarget : otherTargets) {
                if (wakeTarget > otherTarget - MIN_DISTINCT_WAKE_GAP && wakeTarget < otherTarget + MIN_DISTINCT_WAKE_GAP) {
                    wakeTarget = otherTarget + MIN_DISTINCT_WAKE_GAP;
                }
            }
        }
        player.getPersistentData().putLong(WAKE_DAY_TIME, wakeTarget);
    }

    private static boolean hasWakeTarget(ServerPlayer player) {
        return player.getPersistentData().contains(WAKE_DAY_TIME);
    }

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

    private static void advanceNearbyAlarms(ServerLevel level, List<ServerPlayer> sleepers, int elapsedTicks) {
        Map<BlockPos, SchoolDeskBlockEntity> desks = new HashMap<>();
        for (ServerPlayer sleeper : sleepers) {
            desks.putAll(audibleAlarmDesks(level, sleeper));
        }
        for (SchoolDeskBlockEntity desk : desks.values()) {
            desk.advanceArmedAlarms(elapsedTicks);
        }
    }

    private static Map<BlockPos, SchoolDeskBlockEntity> audibleAlarmDesks(ServerLevel level, ServerPlayer player) {
        Map<BlockPos, SchoolDeskBlockEntity> desks = new HashMap<>();
        BlockPos origin = player.blockPosition();
        int minY = Math.max(level.getMinBuildHeight(), origin.getY() - ALARM_WAKE_RADIUS);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, origin.getY() + ALARM_WAKE_RADIUS);
        double radiusSqr = ALARM_WAKE_RADIUS * ALARM_WAKE_RADIUS;
        for (int x = origin.getX() - ALARM_WAKE_RADIUS; x <= origin.getX() + ALARM_WAKE_RADIUS; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = origin.getZ() - ALARM_WAKE_RADIUS; z <= origin.getZ() + ALARM_WAKE_RADIUS; z++) {
                    double dx = x + 0.5 - player.getX();
                    double dy = y + 0.5 - player.getY();
                    double dz = z + 0.5 - player.getZ();
                    if (dx * dx + dy * dy + dz * dz > radiusSqr) continue;
                    BlockPos pos = new BlockPos(x, y, z);
                    if (level.getBlockEntity(pos) instanceof SchoolDeskBlockEntity desk && desk.nextArmedAlarmTicks() >= 0) {
                        desks.put(pos, desk);
                    }
                }
            }
        }
        return desks;
    }

    private static void applyNumbHandForPillowlessDeskSleep(ServerLevel level, ServerPlayer player, int sleptDayTicks) {
        SchoolDeskBlockEntity desk = deskInFrontOfSleeper(player);
        if (desk == null || desk.hasSurfacePillow()) return;

        double weight = Mth.clamp((sleptDayTicks - MIN_SLEEP_DURATION) / 12000.0, 0.0, 1.0);
        double chance = SoldarelConfig.COMMON.schoolDeskNumbHandChanceWithoutPillow.get() * (0.35 + 0.65 * weight);
        if (level.random.nextDouble() >= chance) return;
        player.addEffect(new MobEffectInstance(
                Soldarel.NUMB_HAND_EFFECT,
                SoldarelConfig.COMMON.schoolDeskNumbHandDurationTicks.get(),
                0,
                false,
                false,
                true
        ));
    }

    private static SchoolDeskBlockEntity deskInFrontOfSleeper(ServerPlayer player) {
        BlockPos chairPos = chairPosition(player);
        if (chairPos == null) return null;
        BlockState chairState = player.level().getBlockState(chairPos);
        if (!(chairState.getBlock() instanceof SchoolChairBlock)) return null;
        BlockPos deskPos = chairPos.relative(chairState.getValue(SchoolChairBlock.FACING));
        return player.level().getBlockEntity(deskPos) instanceof SchoolDeskBlockEntity desk ? desk : null;
    }

    private static void sync(ServerPlayer player, boolean sleeping) {
        SoldarelNetwork.syncDeskSleep(player, sleeping);
    }
}
