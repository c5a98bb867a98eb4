/*
 * Holds the client's record of which beds carry a pillow, with its color, plant seed and growth,
 * keyed by bed position. PillowBedRenderer reads and prunes this live map each frame.
 */
package com.soldarel.client;

import com.soldarel.content.PillowBlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class PillowClientState {
    /**
     * A ConcurrentHashMap lets the renderer remove stale entries while it iterates.
     */
    private static final Map<BlockPos, BedPillowData> BED_PILLOWS = new ConcurrentHashMap<>();

    private PillowClientState() {
    }

    public static void setBedPillow(BlockPos bedPos, PillowBlock.PillowColor color) {
        // Stores a pillow with no plant: a null seed and zero growth.
        setBedPillow(bedPos, color, null, 0);
    }

    public static void setBedPillow(BlockPos bedPos, PillowBlock.PillowColor color, ResourceLocation seed, int growth) {
        // Stored under an immutable copy, so a mutable position passed in cannot later change the
        // key.
        BED_PILLOWS.put(bedPos.immutable(), new BedPillowData(color, seed, growth));
    }

    public static void removeBedPillow(BlockPos bedPos) {
        BED_PILLOWS.remove(bedPos);
    }

    public static Map<BlockPos, BedPillowData> bedPillows() {
        // Returns the live map, not a copy.
        return BED_PILLOWS;
    }

    public record BedPillowData(PillowBlock.PillowColor color, ResourceLocation seed, int growth) {
    }
}
