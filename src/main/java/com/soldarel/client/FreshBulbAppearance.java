/*
 * Shows raw meat instead of rotten flesh for an entity whose position LightBulbEffects.freshAt
 * reports as fresh. Results are cached per entity id for the current client level and game tick.
 * The cache clears on a new tick or level, beyond 256 entries, or through reset.
 */
package com.soldarel.client;

import com.soldarel.content.lightbulb.LightBulbEffects;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FreshBulbAppearance {
	/**
	 * The order matters, since the index into this array picks the meat.
	 */
	private static final Item[] MEAT = {
		Items.BEEF, Items.PORKCHOP, Items.CHICKEN, Items.MUTTON, Items.RABBIT, Items.COD, Items.SALMON
	};
	private static ClientLevel tracked;
	private static long tick = Long.MIN_VALUE;
	private static final Map<Integer, Boolean> visible = new HashMap<>();

	public static ItemStack display(Entity entity, ItemStack original) {
		if (!original.is(Items.ROTTEN_FLESH) || !(entity.level() instanceof ClientLevel level)) return original;
		// Cache lookups per entity for a single game tick.
		if (tracked != level || tick != level.getGameTime()) {
			visible.clear();
			tracked = level;
			tick = level.getGameTime();
		}
		// Bounds the cache within a single busy tick.
		if (visible.size() > 256) visible.clear();
		if (!visible.computeIfAbsent(entity.getId(), id -> LightBulbEffects.freshAt(level, entity.position()))) return original;
		// floorMod keeps negative hashes in 0–6 (hash -3 gives index 4), so each entity always
		// shows the same meat; the stack count is kept.
		return new ItemStack(MEAT[Math.floorMod(entity.getUUID().hashCode(), MEAT.length)], original.getCount());
	}

	public static void reset() {
		visible.clear();
		tracked = null;
		tick = Long.MIN_VALUE;
	}

	private FreshBulbAppearance() {
	}
}
