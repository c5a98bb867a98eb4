/*
 * Keeps the whole event state in one object, stored in the overworld's data storage under one name
 * whichever level is passed to get, so every dimension shares it. Its fields are public and
 * changed directly by the event handlers, which must call setDirty for changes to be written.
 * recordRelease builds the year's releaser set, schedule resets progress for a new night, and load
 * and save round-trip everything except lastSent through NBT.
 */
package com.soldarel.content.jaderabbit;

import com.soldarel.network.MidAutumnPayload;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Overworld, server-authoritative Mid-Autumn state. */
public final class MidAutumnSavedData extends SavedData {
    /**
     * Long.MIN_VALUE means no release yet, so any epoch day passes the daily-limit check.
     */
    public long lastReleaseDay = Long.MIN_VALUE;
    /**
     * Year that the releasers set belongs to.
     */
    public int offeringYear;
    /**
     * Last year scheduled from the calendar; debug schedules leave it unchanged.
     */
    public int scheduledYear;
    /**
     * Keeps insertion order and ignores duplicate players.
     */
    public final Set<UUID> releasers = new LinkedHashSet<>();
    /**
     * Day index (day time / 24000) of the scheduled night; Long.MIN_VALUE means none.
     */
    public long night = Long.MIN_VALUE;
    public boolean announced;
    public boolean finished;
    public boolean debug;
    public boolean moonRestored;
    /**
     * Ticks left before the boss spawns, kept within 0–600 on load.
     */
    public int countdown;
    public UUID target;
    public UUID boss;
    public BlockPos landing = BlockPos.ZERO;
    /**
     * Last payload sent to each player, which sync uses to skip repeats. It is weakly keyed and
     * never saved.
     */
    final Map<ServerPlayer, MidAutumnPayload> lastSent =
            new WeakHashMap<>();

    public static MidAutumnSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(MidAutumnSavedData::new, MidAutumnSavedData::load),
                "soldarel_mid_autumn");
    }

    /**
     * A release tagged with a different year empties the set before adding, so it only ever holds
     * one year's releasers.
     */
    public void recordRelease(UUID player, int year) {
        if (offeringYear != year) {
            releasers.clear();
            offeringYear = year;
        }
        releasers.add(player);
        setDirty();
    }

    /**
     * Clears all per-night progress. A debug schedule leaves scheduledYear alone so armCalendar
     * can still schedule the real festival later.
     */
    public void schedule(int year, long night, boolean debug) {
        if (!debug) scheduledYear = year;
        this.night = night;
        this.debug = debug;
        announced = false;
        finished = false;
        moonRestored = false;
        countdown = 0;
        target = null;
        boss = null;
        landing = BlockPos.ZERO;
        setDirty();
    }

    /**
     * Missing keys fall back to defaults. At most 366 releasers are read, the countdown is
     * clamped, a missing MoonRestored copies Finished, and Landing decodes a packed long that
     * reads 0 when absent.
     */
    public static MidAutumnSavedData load(CompoundTag tag,
                                          HolderLookup.Provider registries) {
        var data = new MidAutumnSavedData();
        data.lastReleaseDay = tag.contains("LastReleaseDay")
                ? tag.getLong("LastReleaseDay") : Long.MIN_VALUE;
        data.offeringYear = tag.getInt("OfferingYear");
        data.scheduledYear = tag.getInt("ScheduledYear");
        var players = tag.getList("Releasers", Tag.TAG_COMPOUND);
        for (int i = 0; i < players.size() && i < 366; i++) {
            if (players.getCompound(i).hasUUID("Id")) {
                data.releasers.add(players.getCompound(i).getUUID("Id"));
            }
        }
        data.night = tag.contains("Night") ? tag.getLong("Night") : Long.MIN_VALUE;
        data.announced = tag.getBoolean("Announced");
        data.finished = tag.getBoolean("Finished");
        data.debug = tag.getBoolean("Debug");
        data.countdown = Math.clamp(tag.getInt("Countdown"), 0, 600);
        data.moonRestored = tag.contains("MoonRestored")
                ? tag.getBoolean("MoonRestored")
                : data.finished;
        data.target = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        data.boss = tag.hasUUID("Boss") ? tag.getUUID("Boss") : null;
        data.landing = BlockPos.of(tag.getLong("Landing"));
        return data;
    }

    /**
     * Sentinels such as Long.MIN_VALUE are written as they are, and the UUIDs only when set.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("LastReleaseDay", lastReleaseDay);
        tag.putInt("OfferingYear", offeringYear);
        tag.putInt("ScheduledYear", scheduledYear);
        tag.putLong("Night", night);
        var players = new ListTag();
        for (var id : releasers) {
            var entry = new CompoundTag();
            entry.putUUID("Id", id);
            players.add(entry);
        }
        tag.put("Releasers", players);
        tag.putBoolean("Announced", announced);
        tag.putBoolean("Finished", finished);
        tag.putBoolean("Debug", debug);
        tag.putBoolean("MoonRestored", moonRestored);
        tag.putInt("Countdown", countdown);
        tag.putLong("Landing", landing.asLong());
        if (target != null) tag.putUUID("Target", target);
        if (boss != null) tag.putUUID("Boss", boss);
        return tag;
    }
}
