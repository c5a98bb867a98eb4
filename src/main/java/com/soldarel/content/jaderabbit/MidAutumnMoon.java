/*
 * Holds each level's scheduled festival night, written by the server tick and by debug start, and
 * tells whether that night's full moon is showing. Weak keys let unloaded levels be collected, and
 * all access synchronizes on the class.
 */
package com.soldarel.content.jaderabbit;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/** Remembers the Mid-Autumn night for each level and tells whether its full moon is up. */
public final class MidAutumnMoon {
    private static final Map<Level, Long> NIGHTS = new WeakHashMap<>();

    public static synchronized void set(Level level, long night) {
        NIGHTS.put(level, night);
    }

    public static synchronized void clear(Level level) {
        NIGHTS.remove(level);
    }

    /**
     * For night 5, day times 132000 through 143999 in the overworld return true; Long.MIN_VALUE or
     * no entry means no night.
     */
    public static synchronized boolean full(Level level) {
        var night = NIGHTS.get(level);
        long time = Math.floorMod(level.getDayTime(), 24000);
        return level.dimension() == Level.OVERWORLD
                && night != null && night != Long.MIN_VALUE
                && Math.floorDiv(level.getDayTime(), 24000) == night
                && time >= 12_000 && time < 24_000;
    }

    private MidAutumnMoon() {
    }
}
