/*
 * Tracks how many ticks each player has spent at a pegboard, up to a one-hour cap, in persistent
 * player data. Each whole minute unlocks a matching criterion of the time_killer advancement.
 */
package com.soldarel.content.pegboard;

import com.soldarel.Soldarel;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class PegboardProgress {
    public static final int TICKS_PER_MINUTE = 20 * 60;
    /**
     * The cap is 60 × 1200 = 72000 ticks, one hour of game time.
     */
    public static final int GOAL_TICKS = 60 * TICKS_PER_MINUTE;
    public static final String KEY = "SoldarelPegboardTicks";

    private PegboardProgress() {}

    public static int ticks(Player player) {
        // Reads from the PlayerPersisted compound and clamps to 0..GOAL_TICKS, so a missing key
        // counts as 0.
        return Math.max(0, Math.min(GOAL_TICKS,
                player.getPersistentData().getCompound("PlayerPersisted").getInt(KEY)));
    }

    public static int minutes(Player player) { return ticks(player) / TICKS_PER_MINUTE; }

    public static void tick(ServerPlayer player) {
        long time = player.level().getGameTime();
        CompoundTag persistent = player.getPersistentData();
        // The last counted game time is kept beside the counter, so any number of calls in one
        // tick add at most one.
        if (persistent.contains("SoldarelPegboardLastTick") &&
                persistent.getLong("SoldarelPegboardLastTick") == time) {
            return;
        }
        persistent.putLong("SoldarelPegboardLastTick", time);

        int value = ticks(player);
        if (value >= GOAL_TICKS) return;
        CompoundTag data = player.getPersistentData().getCompound("PlayerPersisted");
        data.putInt(KEY, value + 1);
        // The compound is written back explicitly because getCompound can return a new, detached
        // tag when the key is absent.
        player.getPersistentData().put("PlayerPersisted", data);
        // Syncs only as a minute boundary is crossed: at 1200 ticks minutes() becomes 1 and
        // minute_1 is awarded.
        if ((value + 1) % TICKS_PER_MINUTE == 0) sync(player);
    }

    public static void sync(ServerPlayer player) {
        AdvancementHolder holder = player.server.getAdvancements()
                .get(Soldarel.id("adventure/time_killer"));
        if (holder == null) return;
        // Awards every criterion from minute_1 up to the current minute, so progress made before
        // the advancement was loaded catches up in one call.
        for (int minute = 1; minute <= minutes(player); minute++) {
            player.getAdvancements().award(holder, "minute_" + minute);
        }
    }
}
