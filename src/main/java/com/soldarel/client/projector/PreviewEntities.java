/*
 * Turns entity NBT snapshots into client-side Mob instances for previews, with one cached Entry
 * per snapshot. get clears the cache whenever the client's level object changes, then creates the
 * entity in that level. It keeps the entity only if it is a single-part Mob with a
 * LivingEntityRenderer, and zeroes its position, rotation and hurt/death timers. Failed builds
 * cache an Entry with a null entity, so a bad snapshot is attempted once per level. failed logs
 * only an entry's first render failure.
 */
package com.soldarel.client.projector;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.slf4j.LoggerFactory;

/** Bounded cache of reusable client-only preview objects. */
final class PreviewEntities {
	/**
	 * Access order (true) moves each hit to the end, so the head is always the least recently used
	 * entry.
	 */
	private static final Map<CompoundTag, Entry> CACHE =
			new LinkedHashMap<>(16 * 2, 0.75F, true);
	private static ClientLevel world;

	static final class Entry {
		final LivingEntity entity;
		boolean failed;

		private Entry(LivingEntity entity) {
			this.entity = entity;
		}
	}

	static Entry get(CompoundTag snapshot) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level != world) {
			clear();
			world = mc.level;
		}
		// With no level or an empty snapshot, a fresh uncached null Entry is returned.
		if (world == null || snapshot.isEmpty()) return new Entry(null);
		Entry cached = CACHE.get(snapshot);
		if (cached != null) return cached;
		Entry result = new Entry(null);
		try {
			Entity restored = EntityType.create(snapshot, world).orElse(null);
			if (restored instanceof Mob mob && !mob.isMultipartEntity()
					&& mc.getEntityRenderDispatcher().getRenderer(mob) instanceof LivingEntityRenderer<?, ?>) {
				mob.setPos(0.0D, 0.0D, 0.0D);
				// Previous positions and rotations are zeroed too, so interpolation by partial
				// tick stays at the origin, facing 0.
				mob.zOld = mob.yOld = mob.xOld = 0.0D;
				mob.zo = mob.yo = mob.xo = 0.0D;
				mob.setYRot(0.0F);
				mob.yHeadRotO = mob.yHeadRot = mob.yBodyRotO = mob.yBodyRot = mob.yRotO = 0.0F;
				mob.setXRot(0.0F);
				mob.xRotO = 0.0F;
				mob.hurtTime = mob.deathTime = 0;
				result = new Entry(mob);
			}
		} catch (RuntimeException error) {
			LoggerFactory.getLogger("Soldarel/Projector")
					.warn("Cannot construct rune preview for {}", snapshot.getString("id"), error);
		}
		// At 64 entries the head is evicted before inserting, keeping the size at or below 64.
		if (CACHE.size() >= 64) CACHE.remove(CACHE.keySet().iterator().next());
		// The copied key stays unchanged if the caller later edits its tag.
		CACHE.put(snapshot.copy(), result);
		return result;
	}

	static void failed(Entry entry, RuntimeException error) {
		if (!entry.failed) {
			LoggerFactory.getLogger("Soldarel/Projector").warn("Cannot render rune preview", error);
		}
		entry.failed = true;
	}

	/**
	 * Resetting world makes the next get re-read the current level.
	 */
	static void clear() {
		CACHE.clear();
		world = null;
	}

	private PreviewEntities() {
	}
}
