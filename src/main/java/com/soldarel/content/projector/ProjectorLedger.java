/*
 * Keeps a saved, per-level map from a device UUID to the one entity UUID currently registered for
 * it. Callers register a pairing, ask whether a given entity is still the registered one, and
 * complete it; each change marks the data dirty so the map is written back as an Active list of
 * Device/Entity rows.
 */
package com.soldarel.content.projector;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class ProjectorLedger extends SavedData {
	private final Map<UUID, UUID> active = new HashMap<>();

	public static ProjectorLedger get(ServerLevel level) {
		// Loads the stored data the first time it is asked for in a level and returns that same
		// instance on later calls.
		return level.getDataStorage().computeIfAbsent(new Factory<>(ProjectorLedger::new, ProjectorLedger::load), "soldarel_projectors");
	}

	public UUID active(UUID device) {
		return active.get(device);
	}

	public boolean isActive(UUID device, UUID entity) {
		return entity != null && entity.equals(active.get(device));
	}

	public void register(UUID device, UUID entity) {
		// Replaces any entity already registered for this device.
		active.put(device, entity);
		setDirty();
	}

	public void complete(UUID device, UUID entity) {
		// The two-argument remove only succeeds while the stored entity still matches, so
		// completing an older entity leaves a newer registration in place and does not mark the
		// data dirty.
		if (active.remove(device, entity)) setDirty();
	}

	public static ProjectorLedger load(CompoundTag tag, HolderLookup.Provider registries) {
		var result = new ProjectorLedger();
		var rows = tag.getList("Active", net.minecraft.nbt.Tag.TAG_COMPOUND);
		for (int i = 0; i < rows.size(); i++) {
			var row = rows.getCompound(i);
			// Rows missing either UUID are skipped.
			if (row.hasUUID("Device") && row.hasUUID("Entity")) result.active.put(row.getUUID("Device"), row.getUUID("Entity"));
		}
		return result;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		var rows = new net.minecraft.nbt.ListTag();
		active.forEach((device, entity) -> {
			var row = new CompoundTag();
			row.putUUID("Device", device);
			row.putUUID("Entity", entity);
			rows.add(row);
		});
		tag.put("Active", rows);
		return tag;
	}
}
