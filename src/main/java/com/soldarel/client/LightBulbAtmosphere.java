/*
 * Tints sky and fog colour toward the biome's daytime colours near daylight light-bulb sources. A
 * client tick handler samples sources around the camera every fifth tick to set a 0 to 1 target. A
 * smoothed amount moves toward that target by at most 0.05 per tick. The sky helper and the fog
 * handler interpolate between the previous and current amounts by partial tick. Level changes and
 * logout reset everything, including FreshBulbAppearance's cache.
 */
package com.soldarel.client;

import com.soldarel.content.lightbulb.LightBulbEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class LightBulbAtmosphere {
	private static ClientLevel tracked;
	private static float previous, amount, target;
	private static int ticks;

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Compared by reference; switching levels, or leaving one, starts over from zero.
		if (tracked != mc.level) {
			reset();
			tracked = mc.level;
		}
		// While paused or without a level, the amounts freeze at their last values.
		if (mc.level == null || mc.player == null || mc.isPaused()) return;
		// Recompute the target influence every 5 ticks; ease towards it every tick.
		if (ticks++ % 5 == 0) {
			target = 0F;
			if (mc.level.dimensionType().hasSkyLight()) {
				Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
				for (LightBulbEffects.Source source : LightBulbEffects.sources(mc.level, eye)) {
					if (source.daylight() && source.reaches(mc.level, eye)) {
						// Influence is linear, 1 at the centre and 0 at the radius: radius 10 at
						// distance 4 gives 0.6. The strongest source wins, and only skylit
						// dimensions count.
						target = Math.max(target, (float) (1D - eye.distanceTo(source.center()) / source.radius()));
					}
				}
			}
		}
		// The value is saved before the step so the partial tick interpolates across this tick.
		previous = amount;
		// At 0.05 per tick, going from 0 to full influence takes 20 ticks.
		amount += Mth.clamp(target - amount, -0.05F, 0.05F);
	}

	public static float influence(float partial) {
		return Mth.lerp(Mth.clamp(partial, 0F, 1F), previous, amount);
	}

	public static Vec3 sky(Vec3 original, Vec3 position, float partial) {
		Minecraft mc = Minecraft.getInstance();
		float blend = influence(partial);
		if (blend <= 0F || mc.level == null) return original;
		// Uses the sky colour of the biome at the given position, blended in by the current
		// influence.
		Vec3 day = Vec3.fromRGB24(mc.level.getBiome(BlockPos.containing(position)).value().getSkyColor());
		return original.lerp(day, blend);
	}

	/**
	 * Lowest priority makes this blend apply to the colour left by earlier handlers; it is skipped
	 * when the camera is inside a fluid.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void fog(ViewportEvent.ComputeFogColor event) {
		if (event.getCamera().getFluidInCamera() != FogType.NONE) return;
		float blend = influence((float) event.getPartialTick());
		Minecraft mc = Minecraft.getInstance();
		if (blend <= 0F || mc.level == null) return;
		Vec3 day = Vec3.fromRGB24(mc.level.getBiome(BlockPos.containing(event.getCamera().getPosition())).value().getFogColor());
		Vec3 color = new Vec3(event.getRed(), event.getGreen(), event.getBlue()).lerp(day, blend);
		event.setRed((float) color.x);
		event.setGreen((float) color.y);
		event.setBlue((float) color.z);
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		reset();
	}

	private static void reset() {
		tracked = null;
		target = 0F;
		previous = amount = 0F;
		ticks = 0;
		FreshBulbAppearance.reset();
	}

	private LightBulbAtmosphere() {
	}
}
