/*
 * Keeps an in-memory, server-wide map from entity UUID to a projected appearance and sends it to
 * clients through PortableProjectionPayloads. The appearance is a preview tag, a scale percent, a
 * realistic flag, a device and an optional expiry game time. Entries hold the entity weakly and
 * count only when the referenced object is the same instance being asked about. The appearance is
 * sent when it starts and again to each player who begins tracking the entity. It is reset with an
 * empty tag at scale 100 on death, logout, dimension change, removal or expiry. Nothing is saved,
 * and a server stop drops every entry.
 */
package com.soldarel.content.projector;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Tracks entities shown with a projected appearance and keeps viewers in sync until it ends. */
@EventBusSubscriber(modid = "soldarel")
public final class SelfProjectionManager {
	/**
	 * An until value of 0 or less means the appearance never expires.
	 */
	private record Appearance(WeakReference<LivingEntity> actor, UUID device, CompoundTag preview, int scale, boolean realistic, long until) {}
	private static final Map<UUID, Appearance> ACTIVE = new HashMap<>();

	public static boolean start(LivingEntity actor, UUID device, CompoundTag preview, int scale, boolean realistic, long expireAt) {
		// Refuses anything other than a live, non-spectator entity on the server. It also refuses
		// a null device, an empty or oversized preview, or an expiry time that has already passed.
		// An expireAt of 0 passes as no expiry.
		if (!(actor.level() instanceof ServerLevel level) || !actor.isAlive() || actor.isSpectator() || device == null || preview.isEmpty() || !PortableProjectorData.bounded(preview, 16384) || expireAt > 0L && expireAt <= level.getGameTime()) return false;
		var old = ACTIVE.get(actor.getUUID());
		// An identical repeat request returns true without storing or sending anything again.
		if (old != null && old.actor.get() == actor && old.device.equals(device) && old.preview.equals(preview) && old.scale == scale && old.realistic == realistic && old.until == expireAt) return true;
		// Scale is clamped to 20..300, so a request for 10 is stored and sent as 20. The preview
		// is stored as a copy.
		ACTIVE.put(actor.getUUID(), new Appearance(new WeakReference<>(actor), device, preview.copy(), Math.clamp(scale, 20, 300), realistic, expireAt));
		PortableProjectionPayloads.appearance(actor, preview, Math.clamp(scale, 20, 300), realistic);
		return true;
	}

	public static boolean active(LivingEntity actor) {
		var state = ACTIVE.get(actor.getUUID());
		// The instance check keeps a different object with the same UUID from being treated as
		// projected.
		return state != null && state.actor.get() == actor;
	}

	public static UUID device(LivingEntity actor) {
		var state = ACTIVE.get(actor.getUUID());
		return state != null && state.actor.get() == actor ? state.device : null;
	}

	public static void clear(LivingEntity actor) {
		var state = ACTIVE.get(actor.getUUID());
		// Sends the reset appearance: an empty preview at scale 100.
		if (state != null && state.actor.get() == actor) { ACTIVE.remove(actor.getUUID()); PortableProjectionPayloads.appearance(actor, new CompoundTag(), 100, true); }
	}

	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof LivingEntity actor) {
			var state = ACTIVE.get(actor.getUUID());
			if (state != null && state.actor.get() == actor) PortableProjectionPayloads.appearance(viewer, actor, state.preview, state.scale, state.realistic);
		}
	}

	@SubscribeEvent public static void death(LivingDeathEvent event) { clear(event.getEntity()); }
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		var it = ACTIVE.values().iterator();
		while (it.hasNext()) {
			var state = it.next();
			var actor = state.actor.get();
			// Entries whose entity was collected, removed or died are dropped. Viewers get a reset
			// only if the object is still reachable.
			if (actor == null || actor.isRemoved() || !actor.isAlive()) {
				if (actor != null) PortableProjectionPayloads.appearance(actor, new CompoundTag(), 100, true);
				it.remove();
			} else if (actor.level() instanceof ServerLevel level && level.getServer() == event.getServer() && state.until > 0L && level.getGameTime() >= state.until) {
				it.remove();
				PortableProjectionPayloads.appearance(actor, new CompoundTag(), 100, true);
			}
		}
	}

	@SubscribeEvent public static void stop(ServerStoppedEvent event) { ACTIVE.clear(); }
	private SelfProjectionManager() {}
}
