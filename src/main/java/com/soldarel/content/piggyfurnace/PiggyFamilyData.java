/*
 * Per-level saved queue of parent piggy furnaces that should be saddened but were in unloaded
 * chunks, keyed by parent identity with the position reported. notifyDeath saddens a loaded
 * matching parent at once and otherwise queues it. deliver removes a queued entry for the given
 * parent and saddens it. Each queue change marks the data dirty so save writes it.
 */
package com.soldarel.content.piggyfurnace;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PiggyFamilyData extends SavedData {
    /**
     * Insertion order is kept in saves; a second notice for the same id replaces the position.
     */
    private final Map<UUID, BlockPos> pending = new LinkedHashMap<>();

    public static PiggyFamilyData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(PiggyFamilyData::new, PiggyFamilyData::load), "soldarel_piggy_family");
    }

    /**
     * Loaded parents are saddened right away; unloaded parents are queued by identity until delivered.
     */
    public void notifyDeath(ServerLevel level, UUID id, BlockPos parent) {
        if (id == null || parent == null) return;
        if (level.hasChunkAt(parent)) {
            // A loaded position holding another block or a different identity is dropped, not
            // queued.
            if (level.getBlockEntity(parent) instanceof PiggyFurnaceBlockEntity loaded
                    && id.equals(loaded.identity)) loaded.sadden();
            return;
        }
        pending.put(id, parent.immutable());
        setDirty();
    }

    public void deliver(PiggyFurnaceBlockEntity parent) {
        // Saddens only when an entry existed, so each queued notice is delivered once.
        if (pending.remove(parent.identity) != null) {
            setDirty();
            parent.sadden();
        }
    }

    public static PiggyFamilyData load(CompoundTag tag, HolderLookup.Provider provider) {
        PiggyFamilyData data = new PiggyFamilyData();
        ListTag entries = tag.getList("Pending", Tag.TAG_COMPOUND);
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.getCompound(index);
            // Entries without an Id are skipped.
            if (entry.hasUUID("Id")) data.pending.put(entry.getUUID("Id"), BlockPos.of(entry.getLong("Pos")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag entries = new ListTag();
        pending.forEach((id, pos) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", id);
            entry.putLong("Pos", pos.asLong());
            entries.add(entry);
        });
        tag.put("Pending", entries);
        return tag;
    }
}
