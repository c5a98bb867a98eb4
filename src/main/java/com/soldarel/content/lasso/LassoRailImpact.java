/*
 * Hurts bound, unmounted living entities on rails when a server-side minecart runs over them,
 * using the minecart_rollover damage type. The Pre tick handler records each cart's start position
 * and horizontal speed in a weak map. The Post handler sweeps the cart's box back along this
 * tick's movement and damages the targets it crossed. Per-cart hit records keep one pass from
 * hitting the same target twice. Non-spectator players riding the cart are awarded the "run_over"
 * criterion of adventure/dui when damage lands.
 */
package com.soldarel.content.lasso;

import com.soldarel.Soldarel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Minecarts damage bound entities lying on rails that they pass through. */
public final class LassoRailImpact {
	private static final class Pass {
		Vec3 from;
		double speed;
		/**
		 * Maps each target UUID to the game time of its hit. An entry stays until the target is
		 * gone or dead, or until it is more than 10 ticks old and the cart has moved out of range.
		 */
		final Map<UUID, Long> hits = new HashMap<>();
	}

	private static final Map<AbstractMinecart, Pass> PASSES = new WeakHashMap<>();
	public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(
			Registries.DAMAGE_TYPE, Soldarel.id("minecart_rollover"));

	public static boolean onRail(LivingEntity entity) {
		BlockPos feet = entity.blockPosition();
		Level level = entity.level();
		// Accepts a rail at the feet or in the block below, and each lookup is guarded by a
		// loaded-chunk check.
		return level.hasChunkAt(feet) && level.getBlockState(feet).is(BlockTags.RAILS)
				|| level.hasChunkAt(feet.below()) && level.getBlockState(feet.below()).is(BlockTags.RAILS);
	}

	public static boolean runOverTarget(Entity entity) {
		return entity instanceof LivingEntity living
				&& LassoManager.isBound(living) && !living.isPassenger() && onRail(living);
	}

	public static float impactDamage(double speed) {
		// Damage is 20 per block-per-tick of speed, capped at 80. For example, a speed of 0.4
		// gives 8.0, and a NaN or infinite speed gives 0.
		return Double.isFinite(speed) ? (float) Math.clamp(speed * 20.0, 0.0, 80.0) : 0.0F;
	}

	/** Records the cart's position and speed before it moves this tick. */
	@SubscribeEvent
	public static void before(EntityTickEvent.Pre event) {
		if (!(event.getEntity() instanceof AbstractMinecart cart) || cart.level().isClientSide) {
			return;
		}
		Pass pass = PASSES.computeIfAbsent(cart, ignored -> new Pass());
		pass.from = cart.position();
		pass.speed = cart.getDeltaMovement().horizontalDistance();
	}

	/** Damages run-over targets along the path the cart covered this tick. */
	@SubscribeEvent
	public static void after(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof AbstractMinecart cart) || !(cart.level() instanceof ServerLevel level)) {
			return;
		}
		Pass pass = PASSES.get(cart);
		if (pass == null || pass.from == null) {
			return;
		}
		Vec3 delta = cart.position().subtract(pass.from);
		// A move of more than 16 blocks (length squared above 256) wipes the hit memory and deals
		// no damage.
		if (!Double.isFinite(delta.lengthSqr()) || delta.lengthSqr() > 256.0) {
			pass.hits.clear();
			return;
		}
		// Takes the larger of the recorded velocity and the actual horizontal travel, so a cart
		// that was blocked mid-tick still hits at its entry speed.
		double speed = Math.max(pass.speed, delta.horizontalDistance());
		float damage = impactDamage(speed);
		AABB swept = cart.getBoundingBox().inflate(0.12, 0.15, 0.12);
		long time = level.getGameTime();
		// Forgets a hit when the target is gone or dead. It also forgets hits older than 10 ticks
		// once the cart is horizontally farther from the target than one block plus both
		// half-widths, which lets a later pass hit again.
		pass.hits.entrySet().removeIf(entry -> {
			Entity entity = level.getEntity(entry.getKey());
			double range = entity == null ? 0.0
					: 1.0 + cart.getBbWidth() * 0.5 + entity.getBbWidth() * 0.5;
			return entity == null || !entity.isAlive() || time - entry.getValue() > 10
					&& cart.position().subtract(entity.position()).horizontalDistanceSqr() > range * range;
		});
		// Pruning above runs even for slow carts, but below 0.1 damage (a speed under 0.005)
		// nothing is hit.
		if (damage < 0.1F) {
			return;
		}
		// Stretches the box back along the movement so that it also covers the start position.
		swept = swept.expandTowards(delta.scale(-1.0));
		if (!LassoManager.loadedRopePath(level, swept)) {
			return;
		}
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
				swept, LassoRailImpact::runOverTarget)) {
			double range = cart.getBbWidth() * 0.5 + 0.12;
			AABB box = target.getBoundingBox().inflate(range, 0.15, range);
			// A target counts only if the cart's start or end lies inside its widened box or the
			// segment between them crosses that box. putIfAbsent both records the hit and skips
			// targets that were already hit.
			if ((!box.contains(pass.from) && !box.contains(cart.position()) && box.clip(pass.from, cart.position()).isEmpty())
					|| pass.hits.putIfAbsent(target.getUUID(), time) != null) {
				continue;
			}
			// The advancement is awarded only when hurt reports that the damage applied.
			if (target.hurt(new DamageSource(level.registryAccess()
					.registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE), cart), damage)) {
				AdvancementHolder advancement = level.getServer().getAdvancements()
						.get(Soldarel.id("adventure/dui"));
				if (advancement != null) {
					for (Entity passenger : cart.getPassengers()) {
						if (passenger instanceof ServerPlayer rider && !rider.isSpectator()) {
							rider.getAdvancements().award(advancement, "run_over");
						}
					}
				}
			}
		}
	}

	public static void clear() {
		PASSES.clear();
	}

	private LassoRailImpact() {
	}
}
