/*
 * Client-side cache of chalk drawings per block face and chalk marks per entity id, filled by put
 * and putEntity and read each frame through live entry views; clear empties both.
 */
package com.soldarel.client;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class ChalkClientState {
    /**
     * Concurrent maps let entries change while a render pass iterates them without a
     * ConcurrentModificationException.
     */
    private static final Map<FaceKey, byte[]> DRAWINGS = new ConcurrentHashMap<>();
    private static final Map<Integer, EntityMark> ENTITY_MARKS = new ConcurrentHashMap<>();

    private ChalkClientState() {
    }

    /**
     * Arrays not exactly 64 bytes are ignored, and an all-zero grid removes the face instead of
     * storing it. Grids are cloned and keyed by an immutable position so the caller's later
     * changes do not reach the cache.
     */
    public static void put(BlockPos pos, Direction face, byte[] pixels) {
        if (pixels.length != 64) return;
        FaceKey key = new FaceKey(pos.immutable(), face);
        boolean empty = true;
        for (byte pixel : pixels) {
            if (pixel != 0) {
                empty = false;
                break;
            }
        }
        if (empty) DRAWINGS.remove(key);
        else DRAWINGS.put(key, pixels.clone());
    }

    public static Collection<Map.Entry<FaceKey, byte[]>> drawings() {
        return DRAWINGS.entrySet();
    }

    /**
     * Scans every stored face, so its cost grows with the number of drawings.
     */
    public static boolean hasDrawing(BlockPos pos) {
        return DRAWINGS.keySet().stream().anyMatch(key -> key.pos().equals(pos));
    }

    public static boolean hasDrawing(BlockPos pos, Direction face) {
        return DRAWINGS.containsKey(new FaceKey(pos, face));
    }

    public static void putEntity(int entityId, boolean mark, int color, Vec3 offset) {
        if (mark) ENTITY_MARKS.put(entityId, new EntityMark(color, offset));
        else ENTITY_MARKS.remove(entityId);
    }

    public static Collection<Map.Entry<Integer, EntityMark>> entityMarks() {
        return ENTITY_MARKS.entrySet();
    }

    public static void clear() {
        DRAWINGS.clear();
        ENTITY_MARKS.clear();
    }

    public record FaceKey(BlockPos pos, Direction face) {
    }

    public record EntityMark(int color, Vec3 offset) {
    }
}
