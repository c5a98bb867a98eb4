/*
 * Keeps the client's copy of lasso states, keyed by entity id. accept fills the map, and get,
 * phase and isBound read it. The map belongs to one client level: accept, get, tick and the int
 * overload of phase first compare the stored level with the current one and empty the map when it
 * has changed. A state is pinned to the entity's UUID when that is known, so a reused id with a
 * different UUID is dropped rather than read as bound.
 */
package com.soldarel.client.lasso;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class LassoClientBindings {
	public static final int RELEASED = 0;
	public static final int TETHERED = 1;
	public static final int BOUND = 2;

	private static final Map<Integer, Binding> BINDINGS = new HashMap<>();
	private static ClientLevel world;

	private LassoClientBindings() {
	}

	private static void checkWorld() {
		var current = Minecraft.getInstance().level;
		if (world != current) {
			BINDINGS.clear();
			world = current;
		}
	}

	/**
	 * Phases other than the three constants are ignored. Color is folded into 0..3, so -1 becomes
	 * 3 and 6 becomes 2. If the entity isn't loaded yet, its UUID stays null until tick fills it
	 * in.
	 */
	public static void accept(int entityId, int phase, int color, int controllerId) {
		checkWorld();
		if (world == null) {
			return;
		}
		if (phase == RELEASED) {
			BINDINGS.remove(entityId);
		} else if (phase == TETHERED || phase == BOUND) {
			var entity = world.getEntity(entityId);
			BINDINGS.put(
					entityId,
					new Binding(
							entityId,
							phase,
							Math.floorMod(color, 4),
							controllerId,
							entity == null ? null : entity.getUUID(),
							world.getGameTime()));
		}
	}

	public static Binding get(Entity entity) {
		checkWorld();
		if (entity == null || entity.level() != world || entity.isRemoved()) {
			return null;
		}
		var binding = BINDINGS.get(entity.getId());
		// A null UUID means the entity was unknown when the state arrived, so the binding is
		// matched by id alone.
		if (binding == null || binding.entityUuid == null || binding.entityUuid.equals(entity.getUUID())) {
			return binding;
		}
		BINDINGS.remove(entity.getId());
		return null;
	}

	public static int phase(Entity entity) {
		var binding = get(entity);
		return binding == null ? RELEASED : binding.phase;
	}

	public static int phase(int entityId) {
		checkWorld();
		return world == null ? RELEASED : phase(world.getEntity(entityId));
	}

	public static boolean isBound(Entity entity) {
		return phase(entity) == BOUND;
	}

	public static void tick() {
		checkWorld();
		if (world == null) {
			return;
		}
		// An entry whose entity isn't loaded survives only while no UUID was recorded and it is at
		// most 100 game ticks old; received at 500, it goes once the time passes 600.
		BINDINGS.entrySet().removeIf((entry) -> {
			var binding = entry.getValue();
			var entity = world.getEntity(entry.getKey());
			if (entity == null) {
				return binding.entityUuid != null || world.getGameTime() - binding.receivedAt > 100L;
			}
			return entity.isRemoved() || binding.entityUuid != null && !binding.entityUuid.equals(entity.getUUID());
		});
		// This runs after the purge, so only surviving entries get their UUID pinned.
		BINDINGS.replaceAll((id, binding) -> {
			var entity = world.getEntity(id);
			return binding.entityUuid == null && entity != null
					? new Binding(id, binding.phase, binding.color, binding.controllerId, entity.getUUID(), binding.receivedAt)
					: binding;
		});
	}

	public static void removed(Entity entity) {
		if (entity.level() == world) {
			BINDINGS.remove(entity.getId());
		}
	}

	/**
	 * Setting world to null makes the next checkWorld adopt the current level.
	 */
	public static void clear() {
		BINDINGS.clear();
		world = null;
	}

	public record Binding(int entityId, int phase, int color, int controllerId, UUID entityUuid, long receivedAt) {
	}
}
