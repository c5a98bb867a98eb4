/*
 * Grants two advancements tied to wearing the bulb: one for wearing it, and one for wearing it
 * while a pair is ahead. award does nothing when the advancement is missing or already done, so
 * repeated calls grant nothing more. needsSocial lets callers test whether the second one is still
 * open before doing the work to decide pairAhead.
 */
package com.soldarel.content.lightbulb;

import com.soldarel.Soldarel;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class LightBulbAdvancements {
	public static final ResourceLocation IN_MOUTH = Soldarel.id("adventure/bulb_in_mouth");
	public static final ResourceLocation THIRD_WHEEL = Soldarel.id("adventure/third_wheel");

	public static void worn(LivingEntity entity) {
		if (entity instanceof ServerPlayer player && LightBulbItem.worn(player))
			award(player, IN_MOUTH, "bulb_in_mouth");
	}

	public static boolean needsSocial(ServerPlayer player) {
		var advancement = player.server.getAdvancements().get(THIRD_WHEEL);
		// An advancement that is not loaded counts as not needed.
		return advancement != null
				&& !player.getAdvancements().getOrStartProgress(advancement).isDone();
	}

	public static void social(ServerPlayer player, boolean pairAhead) {
		if (pairAhead && LightBulbItem.worn(player)) {
			// The social award also grants the in-mouth advancement, since worn re-checks that the
			// bulb is worn.
			worn(player);
			award(player, THIRD_WHEEL, "social_light");
		}
	}

	private static void award(ServerPlayer player, ResourceLocation id, String criterion) {
		var advancement = player.server.getAdvancements().get(id);
		if (advancement != null
				&& !player.getAdvancements().getOrStartProgress(advancement).isDone())
			player.getAdvancements().award(advancement, criterion);
	}

	private LightBulbAdvancements() {}
}
