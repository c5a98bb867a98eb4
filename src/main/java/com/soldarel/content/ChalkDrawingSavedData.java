/*
 * Keeps a level's chalk drawings as saved data: one 64-byte grid per block position and face, plus
 * the game time each face was last drawn on. The byte at v*8+u is 0 for an empty cell; otherwise
 * it holds the colour id plus one, so colours 0..15 become 1..16. Grids are handed out only as
 * copies, and setPixel, remove and markDrawn each mark the data dirty so it is written on the next
 * save.
 */
package com.soldarel.content;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class ChalkDrawingSavedData extends SavedData {
    private static final String DATA_NAME = "soldarel_chalk_drawings";

    private final Map<FaceKey, byte[]> drawings = new HashMap<>();
    private final Map<FaceKey, Long> lastDrawTimes = new HashMap<>();

    /**
     * Returns the level's single instance, loading it from storage under DATA_NAME or creating an
     * empty one the first time.
     */
    public static ChalkDrawingSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ChalkDrawingSavedData::new, ChalkDrawingSavedData::load),
                DATA_NAME);
    }

    public static ChalkDrawingSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ChalkDrawingSavedData data = new ChalkDrawingSavedData();
        ListTag list = tag.getList("Drawings", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag drawingTag = list.getCompound(i);
            byte[] pixels = drawingTag.getByteArray("Pixels");
            int faceIndex = drawingTag.getByte("Face");
            // Drops entries whose grid is not exactly 64 bytes or whose face index is out of
            // range. A missing LastDraw becomes 0, so the face counts as drawn at game time 0.
            if (pixels.length == 64 && faceIndex >= 0 && faceIndex < Direction.values().length) {
                FaceKey key = new FaceKey(drawingTag.getLong("Pos"), Direction.values()[faceIndex]);
                data.drawings.put(key, pixels);
                data.lastDrawTimes.put(key, drawingTag.contains("LastDraw", Tag.TAG_LONG)
                        ? drawingTag.getLong("LastDraw") : 0L);
            }
        }
        return data;
    }

    public byte[] pixels(long pos, Direction face) {
        // A face with no drawing returns a new empty grid, and that grid is not stored.
        return drawings.getOrDefault(new FaceKey(pos, face), new byte[64]).clone();
    }

    public byte[] setPixel(long pos, Direction face, int u, int v, int color) {
        FaceKey key = new FaceKey(pos, face);
        byte[] pixels = drawings.computeIfAbsent(key, ignored -> new byte[64]);
        // u and v are clamped to 0..7 and the colour to 0..15; for example, u=3, v=2 and colour 4
        // write 5 at index 19.
        pixels[Math.max(0, Math.min(7, v)) * 8 + Math.max(0, Math.min(7, u))] =
                (byte) (Math.max(0, Math.min(15, color)) + 1);
        setDirty();
        return pixels.clone();
    }

    public boolean remove(long pos, Direction face) {
        FaceKey key = new FaceKey(pos, face);
        // Returns false when the face had no drawing, so callers skip the empty sync.
        if (drawings.remove(key) == null) return false;
        lastDrawTimes.remove(key);
        setDirty();
        return true;
    }

    public void markDrawn(long pos, Direction face, long gameTime) {
        lastDrawTimes.put(new FaceKey(pos, face), gameTime);
        setDirty();
    }

    /**
     * Lists the faces whose last draw was at least durationTicks ago, and never faces with no
     * recorded time; a face drawn at 1000 with 200 ticks counts as expired from game time 1200.
     */
    public Collection<FaceKey> expired(long gameTime, int durationTicks) {
        if (durationTicks <= 0) return List.of();
        return drawings.keySet().stream()
                .filter(lastDrawTimes::containsKey)
                .filter(key -> gameTime - lastDrawTimes.get(key) >= durationTicks)
                .toList();
    }

    /**
     * Returns a copy of the keys, so callers may remove faces while looping over it.
     */
    public Collection<FaceKey> keys() {
        return List.copyOf(drawings.keySet());
    }

    public Collection<Map.Entry<FaceKey, byte[]>> inChunk(int chunkX, int chunkZ) {
        return drawings.entrySet().stream()
                .filter(entry -> {
                    BlockPos pos = BlockPos.of(entry.getKey().pos());
                    // Shifting right by 4 gives the chunk coordinate and also works for negatives:
                    // x=-1 falls in chunk -1.
                    return (pos.getX() >> 4) == chunkX && (pos.getZ() >> 4) == chunkZ;
                })
                .map(entry -> Map.entry(entry.getKey(), entry.getValue().clone()))
                .toList();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<FaceKey, byte[]> entry : drawings.entrySet()) {
            CompoundTag drawingTag = new CompoundTag();
            drawingTag.putLong("Pos", entry.getKey().pos());
            // The face is saved by ordinal, matching the index check in load.
            drawingTag.putByte("Face", (byte) entry.getKey().face().ordinal());
            drawingTag.putByteArray("Pixels", entry.getValue());
            Long lastDraw = lastDrawTimes.get(entry.getKey());
            if (lastDraw != null) drawingTag.putLong("LastDraw", lastDraw);
            list.add(drawingTag);
        }
        tag.put("Drawings", list);
        return tag;
    }

    public record FaceKey(long pos, Direction face) {}
}
