/*
 * Keeps per-level saved progress on partly mined blocks, keyed by packed block position. A second
 * map indexes packed chunk positions to the positions inside them, so one chunk's entries can be
 * listed without a full scan. put and remove keep both maps in step. The entry count is capped at
 * LIMIT when creating entries and when loading.
 */
package com.soldarel.content.vermin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

public final class VerminBurrowData extends SavedData {
    /**
     * Also bounds the entry count accepted when decoding a cracks packet.
     */
    public static final int LIMIT = 32768;

    public static final class Progress {
        public final BlockState state;
        public final int crackId;
        public float amount;
        public int paid;

        Progress(BlockState state, int id) { this.state = state; crackId = id; }
        /**
         * Maps progress to a crack stage. For example, 0.55 gives 5, and 1.0 gives 10, which is
         * clamped to 9.
         */
        public int stage() { return Math.min(9, (int) (amount * 10)); }
    }

    private final Map<Long, Progress> entries = new HashMap<>();
    private final Map<Long, Set<Long>> chunks = new HashMap<>();
    // Crack ids count down from a large negative value.
    private int nextId = -1_000_000_000;

    public static VerminBurrowData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(VerminBurrowData::new, VerminBurrowData::load),
                "soldarel_vermin_burrows");
    }

    public Progress find(BlockPos pos) { return entries.get(pos.asLong()); }

    public Progress begin(BlockPos pos, BlockState state) {
        Progress p = find(pos);
        // Progress recorded for a different block state is discarded and started again.
        if (p != null && !p.state.equals(state)) {
            remove(pos);
            p = null;
        }
        // When LIMIT is reached, a new position gets null, while an existing matching entry is
        // still returned.
        if (p == null && entries.size() < LIMIT) {
            p = new Progress(state, nextId--);
            put(pos, p);
            setDirty();
        }
        return p;
    }

    private void put(BlockPos pos, Progress p) {
        entries.put(pos.asLong(), p);
        chunks.computeIfAbsent(new ChunkPos(pos).toLong(), k -> new HashSet<>()).add(pos.asLong());
    }

    public Progress remove(BlockPos pos) {
        Progress p = entries.remove(pos.asLong());
        if (p != null) {
            Set<Long> set = chunks.get(new ChunkPos(pos).toLong());
            if (set != null) {
                set.remove(pos.asLong());
                // Empty chunk sets are dropped so the index keeps no empty keys.
                if (set.isEmpty()) chunks.remove(new ChunkPos(pos).toLong());
            }
            setDirty();
        }
        return p;
    }

    public List<Map.Entry<BlockPos, Progress>> inChunk(ChunkPos chunk) {
        Set<Long> set = chunks.get(chunk.toLong());
        if (set == null) return List.of();
        // Order follows the hash set and is unspecified.
        return set.stream().map(k -> Map.entry(BlockPos.of(k), entries.get(k))).toList();
    }

    public static VerminBurrowData load(CompoundTag tag, HolderLookup.Provider registries) {
        VerminBurrowData data = new VerminBurrowData();
        ListTag list = tag.getList("Progress", Tag.TAG_COMPOUND);
        // Reads at most LIMIT entries and ignores the rest.
        for (int i = 0; i < Math.min(LIMIT, list.size()); i++) {
            CompoundTag e = list.getCompound(i);
            float amount = e.getFloat("Amount");
            // Skips amounts that are not finite, are at or below 0, or are above 1.
            if (!Float.isFinite(amount) || amount <= 0 || amount > 1) continue;
            BlockState state = NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), e.getCompound("State"));
            if (state.isAir()) continue;
            Progress p = new Progress(state, data.nextId--);
            p.amount = amount;
            // Paid is clamped to 0..5; for example, a stored 9 becomes 5.
            p.paid = Math.clamp(e.getInt("Paid"), 0, 5);
            data.put(BlockPos.of(e.getLong("Pos")), p);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, Progress> e : entries.entrySet()) {
            Progress p = e.getValue();
            // Entries with no progress are not written.
            if (p.amount <= 0) continue;
            CompoundTag n = new CompoundTag();
            n.putLong("Pos", e.getKey());
            n.put("State", NbtUtils.writeBlockState(p.state));
            n.putFloat("Amount", p.amount);
            n.putInt("Paid", p.paid);
            list.add(n);
        }
        tag.put("Progress", list);
        return tag;
    }
}
