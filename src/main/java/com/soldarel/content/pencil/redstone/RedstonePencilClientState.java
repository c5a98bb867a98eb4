/*
 * Caches on the client each inked face's pixel array in one static map, nested by level, then
 * chunk, then face. apply stores or erases a face from a server update, forget drops a whole
 * chunk, and hasInk, inChunk and pixels read the result.
 */
package com.soldarel.content.pencil.redstone;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class RedstonePencilClientState {
    /**
     * Weak keys let a level's entry go once that Level is no longer referenced elsewhere.
     */
    private static final Map<Level, Map<ChunkPos, Map<RedstonePencilFace, byte[]>>> LEVELS
            = new WeakHashMap<>();

    private RedstonePencilClientState() {
    }

    static void apply(Level level, RedstonePencilPayloads.FaceUpdate update) {
        RedstonePencilFace face = update.face();
        ChunkPos chunk = face.chunk();
        Map<ChunkPos, Map<RedstonePencilFace, byte[]>> chunks = LEVELS.computeIfAbsent(
                level,
                ignored -> new HashMap<>());

        // An empty pixel array means the face has lost its ink.
        if (update.pixels().length == 0) {
            Map<RedstonePencilFace, byte[]> faces = chunks.get(chunk);
            if (faces == null) {
                return;
            }

            faces.remove(face);
            if (faces.isEmpty()) {
                // Emptied chunk maps are removed so that hasInk, which only checks for remaining
                // chunk entries, stays accurate.
                chunks.remove(chunk);
            }
        } else if (level.hasChunk(chunk.x, chunk.z)) {
            // Updates for chunks the client hasn't loaded are ignored. Otherwise the array is
            // stored as received and replaces any earlier one.
            chunks.computeIfAbsent(chunk, ignored -> new HashMap<>()).put(face, update.pixels());
        }
    }

    static void forget(Level level, ChunkPos chunk) {
        Map<ChunkPos, Map<RedstonePencilFace, byte[]>> chunks = LEVELS.get(level);
        if (chunks != null) {
            chunks.remove(chunk);
        }
    }

    public static boolean hasInk(Level level) {
        Map<ChunkPos, Map<RedstonePencilFace, byte[]>> chunks = LEVELS.get(level);
        return chunks != null && !chunks.isEmpty();
    }

    public static Map<RedstonePencilFace, byte[]> inChunk(Level level, ChunkPos chunk) {
        Map<ChunkPos, Map<RedstonePencilFace, byte[]>> chunks = LEVELS.get(level);
        // An immutable empty map is returned when nothing is known, so callers need no null check.
        return chunks == null ? Map.of() : chunks.getOrDefault(chunk, Map.of());
    }

    static byte[] pixels(Level level, RedstonePencilFace face) {
        return inChunk(level, face.chunk()).get(face);
    }
}
