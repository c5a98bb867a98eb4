/*
 * Runs the Mid-Autumn event on the server. In the overworld, a rabbit at y 231 or above on a
 * permitted real date starts a 40-tick floating release, which credits the releasing player for
 * that year. Every server tick arms the festival night from the real calendar and moves it through
 * an announcement, a 600-tick countdown and a boss spawn near a releaser, then publishes the night
 * to MidAutumnMoon. All handlers share the overworld's MidAutumnSavedData. Clients get it as a
 * MidAutumnPayload only when their copy would change. The flow runs from releases, which fill the
 * releasers, to armCalendar, which schedules, to advanceNight, which picks a releaser, to
 * onBossLanded, which marks the moon restored.
 */
package com.soldarel.content.jaderabbit;

import com.soldarel.Soldarel;
import com.soldarel.network.MidAutumnPayload;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "soldarel")
public final class MidAutumnEvent {
    /**
     * Key in a rabbit's persistent data. Its presence marks a rabbit mid-release, and it holds the
     * player, year, tick count and original scale.
     */
    private static final String RELEASE = "SoldarelMoonRelease";

    @SubscribeEvent
    public static void rabbitTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Rabbit rabbit)
                || !(rabbit.level() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD
                || !rabbit.isAlive()) return;
        // A rabbit already releasing is animated every tick without the game rule or date checks,
        // so a started release keeps going even if the rule is turned off.
        if (rabbit.getPersistentData().contains(RELEASE)) {
            advanceRelease(rabbit);
            return;
        }
        // The remaining checks run only on every 10th tick of the rabbit's life, and only once it
        // is at y 231 or higher.
        if (!level.getGameRules().getBoolean(Soldarel.RULE_RABBIT_MOON_RELEASE)
                || rabbit.tickCount % 10 != 0
                || rabbit.getY() < 231.0) return;
        var date = LocalDate.now();
        if (!MidAutumnCalendar.canRelease(date)) return;
        var data = MidAutumnSavedData.get(level);
        // lastReleaseDay allows one automatic release per real calendar day across the world;
        // later rabbits that same epoch day stop here.
        if (data.lastReleaseDay >= date.toEpochDay()) return;
        // A leashing player gets the credit. Otherwise it goes to the nearest living non-spectator
        // within 32 blocks (1024 is 32 squared). beginRelease rechecks the distance either way.
        var owner = rabbit.getLeashHolder() instanceof ServerPlayer player
                ? player : level.players().stream()
                .filter(player -> player.isAlive()
                        && !player.isSpectator()
                        && player.distanceToSqr(rabbit) <= 1024.0)
                .min(Comparator.comparingDouble(rabbit::distanceToSqr)).orElse(null);
        // With no player nearby nothing happens, and the check repeats 10 ticks later.
        if (owner != null) beginRelease(rabbit, owner, date, false);
    }

    /**
     * Returns true only when a release actually starts. The checks are repeated so callers can
     * invoke it directly. With debug set, the game rule, calendar and daily limit are skipped and
     * the day is not consumed.
     */
    public static boolean beginRelease(Rabbit rabbit, ServerPlayer player, LocalDate date, boolean debug) {
        if (!(rabbit.level() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD
                || !rabbit.isAlive()
                || rabbit.getPersistentData().contains(RELEASE)
                || player.level() != level
                || rabbit.getY() < 231.0
                || player.distanceToSqr(rabbit) > 1024.0) return false;
        if (!debug && !level.getGameRules().getBoolean(Soldarel.RULE_RABBIT_MOON_RELEASE)) return false;
        var data = MidAutumnSavedData.get(level);
        if (!debug && (!MidAutumnCalendar.canRelease(date)
                || data.lastReleaseDay >= date.toEpochDay())) return false;
        // The original base scale is stored so that advanceRelease grows the rabbit from it rather
        // than compounding each tick.
        var data2 = new CompoundTag();
        data2.putUUID("Player", player.getUUID());
        data2.putInt("Year", date.getYear());
        data2.putInt("Ticks", 0);
        data2.putDouble("Scale",
                rabbit.getAttribute(Attributes.SCALE).getBaseValue());
        rabbit.getPersistentData().put(RELEASE, data2);
        if (!debug) data.lastReleaseDay = date.toEpochDay();
        data.setDirty();
        // The rabbit is detached from any vehicle and leash (the leash item drops), then AI and
        // gravity are frozen so it moves only by advanceRelease. Persistence keeps it from
        // despawning mid-release.
        rabbit.stopRiding();
        rabbit.dropLeash(true, true);
        rabbit.setNoAi(true);
        rabbit.setNoGravity(true);
        rabbit.setPersistenceRequired();
        rabbit.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 0.7F);
        return true;
    }

    /**
     * Ticks saturate at 40. Scale is base times (1 + tick/20), so it is doubled at tick 20 and
     * tripled at tick 40, clamped to 0.0625–16. The upward step is 0.04 + 0.006·tick, for example
     * 0.046 blocks at tick 1 and 0.28 at tick 40.
     */
    private static void advanceRelease(Rabbit rabbit) {
        var data = rabbit.getPersistentData().getCompound(RELEASE);
        int tick = Math.min(40, data.getInt("Ticks") + 1);
        data.putInt("Ticks", tick);
        rabbit.setNoAi(true);
        rabbit.setNoGravity(true);
        double base = data.getDouble("Scale");
        rabbit.getAttribute(Attributes.SCALE).setBaseValue(
                Math.clamp(base * (1.0 + tick / 20.0), 0.0625, 16.0));
        var motion = new Vec3(0.0, 0.04 + tick * 0.006, 0.0);
        // The rabbit moves only if the swept box's area is loaded; otherwise it holds still that
        // tick while the counter still advances.
        if (GiantMooncake.isMovementAreaLoaded((ServerLevel) rabbit.level(),
                rabbit.getBoundingBox().expandTowards(motion))) {
            rabbit.move(MoverType.SELF, motion);
        }
        // Velocity is zeroed so that motion comes only from the explicit move, and hasImpulse
        // makes the position update reach clients.
        rabbit.setDeltaMovement(Vec3.ZERO);
        rabbit.hasImpulse = true;
        if (tick % 4 == 0) ((ServerLevel) rabbit.level()).sendParticles(
                ParticleTypes.END_ROD, rabbit.getX(), rabbit.getY() + 0.5,
                rabbit.getZ(), 3, 0.3, 0.25, 0.3, 0.015);
        // At tick 40 the tagged player is credited for the tagged year and, if online, granted the
        // advancement; then the rabbit vanishes in a poof.
        if (tick == 40) {
            if (data.hasUUID("Player")) {
                var level = (ServerLevel) rabbit.level();
                MidAutumnSavedData.get(level).recordRelease(
                        data.getUUID("Player"), data.getInt("Year"));
                var player = level.getServer().getPlayerList().getPlayer(data.getUUID("Player"));
                if (player != null) JadeRabbitAdvancements.release(player);
            }
            ((ServerLevel) rabbit.level()).sendParticles(
                    ParticleTypes.POOF, rabbit.getX(), rabbit.getY() + 0.5,
                    rabbit.getZ(), 28, 0.7, 0.7, 0.7, 0.06);
            rabbit.discard();
        }
    }

    /**
     * Work is skipped off the server thread. The calendar is checked every 20 ticks, the night
     * advances every tick, and payloads are offered every 10 ticks; sync drops unchanged ones.
     */
    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        if (!server.isSameThread()) return;
        var level = server.overworld();
        var data = MidAutumnSavedData.get(level);
        if (server.getTickCount() % 20 == 0) armCalendar(level, data, LocalDate.now());
        advanceNight(level, data);
        MidAutumnMoon.set(level, data.night);
        if (server.getTickCount() % 10 == 0) {
            for (var player : server.getPlayerList().getPlayers()) sync(player, data);
        }
    }

    /**
     * Schedules at most once per festival year, because schedule records scheduledYear. It will
     * not replace a debug night or an announced night that has not yet finished.
     */
    public static void armCalendar(ServerLevel level, MidAutumnSavedData data, LocalDate date) {
        if (MidAutumnCalendar.isFestival(date)
                && data.scheduledYear != date.getYear()
                && (!data.debug || data.finished)
                && (!data.announced || data.finished)) {
            data.schedule(date.getYear(), MidAutumnCalendar
                    .nextNight(level.getDayTime()), false);
        }
    }

    /**
     * Day index and time of day come from 24000-tick days. For night 5, day time 134000 (day 5,
     * time 14000) proceeds, while 143000 (time 23000) or any later day ends the night without an
     * event.
     */
    public static void advanceNight(ServerLevel level, MidAutumnSavedData data) {
        long day = Math.floorDiv(level.getDayTime(), 24000);
        long time = Math.floorMod(level.getDayTime(), 24000);
        if (data.finished || data.night == Long.MIN_VALUE) return;
        if (!data.announced) {
            if (day < data.night || (day == data.night && time < 14_000L)) return;
            if (day != data.night || time >= 23_000L) {
                data.finished = true;
                data.setDirty();
                return;
            }
            // Outside debug, releases must have been recorded in the scheduled year; otherwise the
            // check repeats each tick until the window closes.
            if (!data.debug && data.offeringYear != data.scheduledYear) return;
            var candidates = level.players().stream()
                    .filter(candidate -> eligible(candidate, data)).toList();
            // If no eligible player is online, the choice is retried next tick.
            if (candidates.isEmpty()) return;
            var chosen = candidates.get(level.random.nextInt(candidates.size()));
            // getChunkNow only returns an already loaded chunk. The landing keeps the player's
            // column at their y or one above the leafless surface, whichever is higher.
            var chunk = level.getChunkSource()
                    .getChunkNow(chosen.getBlockX() >> 4, chosen.getBlockZ() >> 4);
            if (chunk == null) return;
            int surface = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    chosen.getBlockX() & 15, chosen.getBlockZ() & 15);
            data.landing = new BlockPos(chosen.getBlockX(),
                    Math.max(chosen.getBlockY(), surface + 1), chosen.getBlockZ());
            data.target = chosen.getUUID();
            data.boss = UUID.randomUUID();
            data.announced = true;
            // The countdown is 600 ticks, 30 seconds at 20 ticks per second. The boss UUID is
            // fixed now so that later ticks can tell whether it already exists.
            data.countdown = 600;
            data.setDirty();
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.soldarel.mid_autumn.omen")
                            .withStyle(ChatFormatting.YELLOW), false);
            for (var player : level.getServer().getPlayerList().getPlayers()) {
                player.playNotifySound(SoundEvents.AMBIENT_CAVE.value(),
                        SoundSource.AMBIENT, 1.0F, 1.0F);
                sync(player, data);
            }
            return;
        }
        // Once announced, the countdown drops by one per tick and is saved each time.
        if (data.countdown > 0) {
            data.countdown--;
            data.setDirty();
        }
        if (data.countdown > 0) return;
        // An existing entity with the boss UUID means the spawn already happened.
        if (level.getEntity(data.boss) != null) {
            data.finished = true;
            data.setDirty();
            return;
        }
        // The spawn waits for a loaded landing chunk and a living non-spectator within 96 blocks
        // of the landing centre. This method retries each tick with no time limit.
        var spawnChunk = level.getChunkSource()
                .getChunkNow(data.landing.getX() >> 4, data.landing.getZ() >> 4);
        if (spawnChunk == null || level.players().stream().noneMatch(player ->
                player.isAlive() && !player.isSpectator()
                        && player.position().distanceToSqr(
                        Vec3.atCenterOf(data.landing)) < 96.0 * 96.0)) return;
        // A null from create just retries next tick. The boss appears 32 blocks above the landing
        // and aims its descent at the target only if that player is online in this level.
        var rabbit = JadeRabbitContent.RABBIT.get().create(level);
        if (rabbit == null) return;
        rabbit.setUUID(data.boss);
        rabbit.moveTo(data.landing.getX() + 0.5, data.landing.getY() + 32,
                data.landing.getZ() + 0.5, 0, 0);
        var player = level.getServer().getPlayerList().getPlayer(data.target);
        rabbit.beginFestivalDescent(player != null && player.level() == level ? player : null);
        // The night is marked finished only after a successful add, so a rejected add is retried.
        if (level.addFreshEntity(rabbit)) {
            data.finished = true;
            data.setDirty();
        }
    }

    /**
     * In debug, only the player who started it qualifies; otherwise any living non-spectator who
     * completed a release in the offering year does.
     */
    private static boolean eligible(ServerPlayer player, MidAutumnSavedData data) {
        return player.isAlive() && !player.isSpectator()
                && (data.debug ? player.getUUID().equals(data.target)
                : data.releasers.contains(player.getUUID()));
    }

    /**
     * Requires the overworld and either creative mode or permission level 2. It refuses while an
     * announced night is unfinished. It makes today a debug night targeting the caller and sets
     * the clock to 13900, 100 ticks before the 14000 threshold.
     */
    public static boolean debugStart(ServerPlayer player) {
        if (player.level().dimension() != Level.OVERWORLD
                || (!player.isCreative() && !player.hasPermissions(2))) return false;
        var level = player.serverLevel();
        var data = MidAutumnSavedData.get(level);
        if (data.announced && !data.finished) return false;
        long night = Math.floorDiv(level.getDayTime(), 24000);
        data.schedule(LocalDate.now().getYear(), night, true);
        data.target = player.getUUID();
        level.setDayTime(night * 24000 + 13_900);
        MidAutumnMoon.set(level, night);
        sync(player, data);
        player.sendSystemMessage(Component.translatable(
                "message.soldarel.mid_autumn.debug_started")
                .withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /**
     * Outside the overworld the night is sent as Long.MIN_VALUE with the moon flag false, and the
     * countdown reads 0 once finished. put returns the previous payload, so a packet goes out only
     * when the payload differs by equals.
     */
    private static void sync(ServerPlayer player, MidAutumnSavedData data) {
        boolean overworld = player.level().dimension() == Level.OVERWORLD;
        var payload = new MidAutumnPayload(overworld ? data.night : Long.MIN_VALUE,
                overworld && data.announced && !data.moonRestored,
                data.finished ? 0 : data.countdown, data.landing);
        if (!payload.equals(data.lastSent.put(player, payload))) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Logging in pushes the current state, subject to the same change check.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player, MidAutumnSavedData.get(player.serverLevel()));
        }
    }

    /**
     * A dimension change alters the overworld-dependent fields, so the state is resent.
     */
    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player, MidAutumnSavedData.get(player.serverLevel()));
        }
    }

    /**
     * Rabbits other than the scheduled boss, and repeat calls, are ignored. Setting moonRestored
     * clears the omen flag in every player's next payload.
     */
    public static void onBossLanded(JadeRabbit rabbit) {
        if (!(rabbit.level() instanceof ServerLevel level)) return;
        var data = MidAutumnSavedData.get(level);
        if (!rabbit.getUUID().equals(data.boss) || data.moonRestored) return;
        data.moonRestored = true;
        data.setDirty();
        for (var player : level.getServer().getPlayerList().getPlayers()) {
            sync(player, data);
        }
    }

    private MidAutumnEvent() {
    }
}
