/*
 * Keeps players and villagers from sleeping, or wakes them, when daylight applies. Daylight
 * applies when the entity wears a powered bulb carrying the daylight effect, or when
 * LightBulbEffects reports daylight at its eyes or just above its bed. Two handlers veto starting
 * and continuing sleep. A tick handler checks sleepers every ten ticks and wakes them, with a
 * status message for players. preventsSleep returns false on the client, so every decision is made
 * server side.
 */
package com.soldarel.content.lightbulb;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class DaylightLampSleep {
	public static boolean preventsSleep(LivingEntity entity) {
		// An entity without a sleeping position passes null, and then only its eye position is
		// tested.
		return preventsSleep(entity, entity.getSleepingPos().orElse(null));
	}

	public static boolean preventsSleep(LivingEntity entity, BlockPos bed) {
		if (entity.level().isClientSide()) return false;
		// The worn-bulb case needs all three: the bulb is worn, the head stack has the daylight
		// effect, and power is above zero.
		if (LightBulbItem.worn(entity)
				&& LightBulbEffects.has(entity.getItemBySlot(EquipmentSlot.HEAD), LightBulbEffects.DAYLIGHT)
				&& LightBulbPower.power(entity) > 0)
			return true;
		// For a bed at (10,64,10), the second test point is (10.5,65.1,10.5), 0.6 above the block
		// centre.
		return LightBulbEffects.daylightAt(entity.level(), entity.getEyePosition())
				|| bed != null && LightBulbEffects.daylightAt(entity.level(),
						Vec3.atCenterOf(bed).add(0, 0.6, 0));
	}

	public static void message(Player player) {
		// The true flag shows the vanilla bed message on the action bar instead of in chat.
		player.displayClientMessage(Component.translatable("block.minecraft.bed.no_sleep"), true);
	}

	/**
	 * LOWEST priority lets this listener run after higher-priority listeners, so its problem is
	 * set last.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void attempt(CanPlayerSleepEvent event) {
		if (preventsSleep(event.getEntity(), event.getPos()))
			event.setProblem(Player.BedSleepingProblem.NOT_POSSIBLE_NOW);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void continuing(CanContinueSleepingEvent event) {
		// Only players and villagers are checked; other sleeping entities keep sleeping.
		if (event.getEntity() instanceof Player || event.getEntity() instanceof Villager) {
			if (preventsSleep(event.getEntity()))
				event.setContinueSleeping(false);
		}
	}

	@SubscribeEvent
	public static void tick(EntityTickEvent.Post event) {
		// The tick runs only every tenth tick of the entity's own tickCount, and only for sleeping
		// players or villagers on the server.
		if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide()
				|| entity.tickCount % 10 != 0
				|| !(entity instanceof Player) && !(entity instanceof Villager)
				|| !entity.isSleeping() || !preventsSleep(entity))
			return;
		// Players are woken through the player-specific path and told why; villagers simply stop
		// sleeping.
		if (entity instanceof ServerPlayer player) {
			player.stopSleepInBed(true, true);
			message(player);
		} else {
			entity.stopSleeping();
		}
	}

	private DaylightLampSleep() {}
}
