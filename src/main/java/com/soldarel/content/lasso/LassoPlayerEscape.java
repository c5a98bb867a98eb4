/*
 * Counts repeated escape inputs per player in a weak map, reports each new count to that player,
 * and frees them once the count reaches twelve. A sneak escape applies in phase 2 and ends with
 * LassoManager.release. A click escape applies in phase 1, needs the stored loop entity to be a
 * ThrownLasso targeting this player, and ends with escapeTarget. clear resets one player and sends
 * them 0.
 */
package com.soldarel.content.lasso;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/** Counts a player's repeated escape inputs while lassoed and frees them once enough arrive. */
public final class LassoPlayerEscape {
	public static final int REQUIRED_CLICKS = 12;
	public static final int REQUIRED_SNEAK_PRESSES = 12;
	/**
	 * A streak is tied to the restraint UUID and the phase, so a change in either one restarts the
	 * count.
	 */
	private record Attempt(UUID loop, int phase, int count, long last) {
	}

	private static final Map<ServerPlayer, Attempt> ATTEMPTS = new WeakHashMap<>();

	public static void input(ServerPlayer player, boolean neck) {
		if (!player.isAlive() || player.isSpectator()) {
			return;
		}
		int phase = LassoManager.phase(player);
		if (neck ? phase != 2 : phase != 1) {
			return;
		}
		CompoundTag data = player.getPersistentData().getCompound("soldarel:lasso");
		// The neck case keys the streak on the controller UUID and never looks that entity up.
		String key = neck ? "Controller" : "Loop";
		if (!data.hasUUID(key)) {
			return;
		}
		UUID loopId = data.getUUID(key);
		Entity restraint = neck ? null : player.serverLevel().getEntity(loopId);
		if (!neck && (!(restraint instanceof ThrownLasso loop) || loop.targetId() != player.getId())) {
			return;
		}
		long now = player.level().getGameTime();
		Attempt previous = ATTEMPTS.get(player);
		// An input arriving less than 2 ticks after the last counted one is dropped without
		// updating last, so at most every other tick counts.
		if (previous != null && previous.phase == phase && previous.loop.equals(loopId)
				&& now - previous.last < 2) {
			return;
		}
		// The count restarts at 1 when the phase or restraint changed or when more than 60 ticks
		// have passed. For example, inputs at ticks 100, 102 and 163 count 1, 2 and then 1.
		int count = previous == null || previous.phase != phase || !previous.loop.equals(loopId)
				|| now - previous.last > 60L ? 1 : previous.count + 1;
		ATTEMPTS.put(player, new Attempt(loopId, phase, count, now));
		PacketDistributor.sendToPlayer(player, new LassoPayloads.EscapeProgress(count));
		if (count >= (neck ? REQUIRED_SNEAK_PRESSES : REQUIRED_CLICKS)) {
			if (neck) {
				LassoManager.release(player);
			} else {
				((ThrownLasso) restraint).escapeTarget(player);
			}
			clear(player);
		}
	}

	public static void clear(LivingEntity entity) {
		if (entity instanceof ServerPlayer player) {
			ATTEMPTS.remove(player);
			PacketDistributor.sendToPlayer(player, new LassoPayloads.EscapeProgress(0));
		}
	}

	public static void clearAll() {
		ATTEMPTS.clear();
	}

	private LassoPlayerEscape() {
	}
}
