/*
 * Runs the forgetting state, a compound under KEY in an entity's persistent data that holds the
 * remaining time, unseen and survived ticks, drain counters and health loss. Every 10 ticks
 * advance checks whether any nearby living entity observes the entity. Unseen time grows while no
 * one does, and at FADE_TICKS the entity is fully faded and loses max health until it dies from
 * FORGOTTEN damage. The fade percentage shrinks how far mobs detect the entity and blocks
 * targeting. sync mirrors the state onto a status effect and to clients, and the effect resists
 * removal while the state exists.
 */
package com.soldarel.content.forgetting;

import com.soldarel.Soldarel;
import com.soldarel.content.energy.EnergyProgress;
import com.soldarel.network.ForgettingActivationPayload;
import com.soldarel.network.ForgettingPayload;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "soldarel")
public final class ForgettingManager {
	public static final String KEY = "soldarel_forgetting";
	public static final String CLIENT_FADE = "soldarel_forgetting_fade";
	public static final String CLIENT_UNOBSERVED = "soldarel_forgetting_unobserved";
	/**
	 * PERIOD is the countdown length in ticks; FADE_TICKS is the unseen time that gives full fade.
	 */
	public static final int PERIOD = 6000, FADE_TICKS = 1200;
	public static final ResourceLocation HEALTH_LOSS = Soldarel.id("forgetting_health_loss");
	public static final ResourceKey<DamageType> FORGOTTEN = ResourceKey.create(Registries.DAMAGE_TYPE, Soldarel.id("forgotten"));
	/**
	 * Weak keys let entries vanish with their entities; each value is the last "fade:unobserved"
	 * string sent.
	 */
	private static final Map<LivingEntity, String> LAST_SENT = new WeakHashMap<>();
	/**
	 * True only while sync removes the effect itself, letting that removal past protectedEffect.
	 */
	private static final ThreadLocal<Boolean> DISPLAY_REMOVAL = ThreadLocal.withInitial(() -> false);
	/**
	 * Clients read the synced percentage; the server computes unseen*100/FADE_TICKS capped at 100,
	 * e.g. unseen 600 gives 50, and 0 when no status exists.
	 */
	public static int fade(LivingEntity entity) {
		if (entity.level().isClientSide())
			return entity.getPersistentData().getInt(CLIENT_FADE);
		return Math.min(100, entity.getPersistentData().getCompound(KEY).getInt("unseen") * 100 / FADE_TICKS);
	}

	/**
	 * Works like a totem on the held forgetting totem, checking the main hand before the off hand,
	 * and returns whether it saved the entity; it does nothing client-side or against damage that
	 * bypasses invulnerability.
	 */
	public static boolean rescue(LivingEntity entity, DamageSource source) {
		if (!(entity.level() instanceof ServerLevel) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
			return false;
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack held = entity.getItemInHand(hand);
			if (!held.is(ForgettingContent.TOTEM.get()))
				continue;
			// Copied before shrinking because shrinking can empty the held stack, and the trigger
			// needs the used item.
			ItemStack used = held.copy();
			held.shrink(1);
			entity.removeAllEffects();
			entity.clearFire();
			entity.setHealth(entity.getMaxHealth());
			entity.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 6000, 4));
			entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 3));
			entity.setAbsorptionAmount(20);
			if (entity instanceof Player player)
				player.getFoodData().setFoodLevel(20);
			// Starts a fresh countdown only when there is none, so an existing status keeps its
			// timers.
			if (!entity.getPersistentData().contains(KEY)) {
				CompoundTag forgetting = new CompoundTag();
				forgetting.putInt("remaining", PERIOD);
				entity.getPersistentData().put(KEY, forgetting);
			}
			if (entity instanceof ServerPlayer player) {
				player.awardStat(Stats.ITEM_USED.get(ForgettingContent.TOTEM.get()));
				CriteriaTriggers.USED_TOTEM.trigger(player, used);
			}
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
					new ForgettingActivationPayload(entity.getId(), entity.getUUID()));
			// Turns the new or existing status into the effect and client data.
			sync(entity);
			return true;
		}
		return false;
	}

	/**
	 * Mobs use their follow range (64 when they lack one) scaled by the target's fade, e.g. follow
	 * range 32 at fade 50 gives 16; other observers always use the full range.
	 */
	public static double detectionRange(LivingEntity observer, LivingEntity target) {
		double range = observer instanceof Mob && observer.getAttribute(Attributes.FOLLOW_RANGE) != null
				? observer.getAttributeValue(Attributes.FOLLOW_RANGE) : 64;
		return range * (observer instanceof Mob ? 1 - fade(target) / 100D : 1);
	}

	// A fully faded mob cannot target players; a fully faded target cannot be targeted at all,
	// and a partly faded one only within the shrunken detection range.
	public static boolean blocksTarget(LivingEntity observer, LivingEntity target) {
		if (observer instanceof Mob && target instanceof Player && fade(observer) >= 100)
			return true;
		// An unfaded target is never blocked, whatever the distance.
		int fade = fade(target);
		if (fade <= 0)
			return false;
		double range = detectionRange(observer, target);
		// Squared distances are compared so no square root is needed.
		return fade >= 100 || observer.distanceToSqr(target) > range * range;
	}

	public static boolean observes(LivingEntity observer, LivingEntity target) {
		// Armor stands and dead, spectating or sleeping entities never count as observers, nor
		// does the entity itself.
		if (observer == target || observer instanceof ArmorStand || !observer.isAlive() || observer.isSpectator() || observer.isSleeping())
			return false;
		if (blocksTarget(observer, target))
			return false;
		double range = detectionRange(observer, target);
		if (observer.distanceToSqr(target) > range * range || !observer.hasLineOfSight(target))
			return false;
		Vec3 look = target.getEyePosition().subtract(observer.getEyePosition());
		// The target must lie within about 60 degrees of the view direction (dot of at least .5);
		// eyes closer than 0.1 blocks count as seen, since normalizing a near-zero offset is
		// unreliable.
		return look.lengthSqr() < .01 || observer.getViewVector(1).dot(look.normalize()) >= .5;
	}

	/**
	 * Called every 10 ticks, so each step moves the counters by 10; only server-side living
	 * entities with a status are processed.
	 */
	public static void advance(LivingEntity entity) {
		if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive()
				|| !entity.getPersistentData().contains(KEY))
			return;
		CompoundTag forgetting = entity.getPersistentData().getCompound(KEY);
		int unseen = forgetting.getInt("unseen"), remaining = forgetting.getInt("remaining");
		forgetting.putInt("survived", forgetting.getInt("survived") + 10);
		// The challenge is awarded once, after 6000 survived ticks, and the flag stops repeats.
		if (forgetting.getInt("survived") >= PERIOD && !forgetting.getBoolean("challengeAwarded")
				&& entity instanceof ServerPlayer player) {
			EnergyProgress.award(player, "forget_me_not");
			forgetting.putBoolean("challengeAwarded", true);
		}
		// Only entities inside the box grown by 64 blocks are considered, even for observers whose
		// follow range is longer.
		boolean observed = !level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(64),
				other -> observes(other, entity)).isEmpty();
		forgetting.putBoolean("unobserved", !observed);
		// Once fully faded this branch replaces the removal branch, so the status stays even at
		// remaining 0 and the drain continues.
		if (unseen >= FADE_TICKS) {
			forgetting.putInt("remaining", Math.max(0, remaining - 10));
			int erasing = forgetting.getInt("drainTicks") + 10;
			forgetting.putInt("drainTicks", erasing);
			// Every 40 ticks a fully faded entity loses 2 max health, or dies once it has 2 or less.
			if (erasing >= 40) {
				forgetting.putInt("drainTicks", 0);
				// The small margin over 2 absorbs float rounding; Float.MAX_VALUE damage of the
				// FORGOTTEN type is what ForgottenSpawns checks to clear drops.
				if (entity.getMaxHealth() <= 2.001F)
					entity.hurt(new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
							.getHolderOrThrow(FORGOTTEN)), Float.MAX_VALUE);
				else {
					// healthLoss accumulates and replaces the modifier, so after three drains max
					// health is lowered by 6 in total.
					double loss = forgetting.getDouble("healthLoss") + 2;
					forgetting.putDouble("healthLoss", loss);
					AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
					health.removeModifier(HEALTH_LOSS);
					health.addPermanentModifier(new AttributeModifier(HEALTH_LOSS, -loss, AttributeModifier.Operation.ADD_VALUE));
					// Keeps current health from exceeding the reduced maximum.
					entity.setHealth(Math.min(entity.getHealth(), entity.getMaxHealth()));
				}
			}
		} else if (remaining > 0) {
			// Unseen time grows only while no one observes the entity and no chat mention has
			// frozen it, capped at FADE_TICKS.
			if (!observed && !ForgettingMentions.frozen(entity))
				forgetting.putInt("unseen", Math.min(FADE_TICKS, unseen + 10));
			forgetting.putInt("remaining", Math.max(0, remaining - 10));
		} else {
			// The countdown ended before full fade, so the status is dropped and the following
			// sync removes the effect.
			entity.getPersistentData().remove(KEY);
		}
		sync(entity);
	}

	@SubscribeEvent
	public static void tick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide())
			return;
		// Drops a target that has become blocked since it was set, and stops the path toward it.
		if (entity instanceof Mob mob && mob.getTarget() != null && blocksTarget(mob, mob.getTarget())) {
			mob.setTarget(null);
			mob.getNavigation().stop();
		}
		// Uses each entity's own tickCount, so entities advance on different ticks.
		if (entity.tickCount % 10 == 0)
			advance(entity);
	}

	@SubscribeEvent
	public static void targeting(LivingChangeTargetEvent event) {
		LivingEntity target = event.getNewAboutToBeSetTarget();
		// Replacing the new target with null stops blocked targeting before it happens.
		if (target != null && blocksTarget(event.getEntity(), target))
			event.setNewAboutToBeSetTarget(null);
	}

	@SubscribeEvent
	public static void clone(PlayerEvent.Clone event) {
		Player player = event.getEntity();
		// Dying clears the status and the health modifier; a non-death clone copies the compound
		// and rebuilds the modifier from healthLoss.
		if (event.isWasDeath()) {
			player.getPersistentData().remove(KEY);
			player.getAttribute(Attributes.MAX_HEALTH).removeModifier(HEALTH_LOSS);
		} else if (event.getOriginal().getPersistentData().contains(KEY)) {
			player.getPersistentData().put(KEY, event.getOriginal().getPersistentData().getCompound(KEY).copy());
			double loss = player.getPersistentData().getCompound(KEY).getDouble("healthLoss");
			// Removed first so the rebuilt modifier does not stack on one already present.
			player.getAttribute(Attributes.MAX_HEALTH).removeModifier(HEALTH_LOSS);
			if (loss > 0)
				player.getAttribute(Attributes.MAX_HEALTH).addPermanentModifier(
						new AttributeModifier(HEALTH_LOSS, -loss, AttributeModifier.Operation.ADD_VALUE));
		}
		ForgettingConsequences.updateMovement(player);
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		sync(event.getEntity());
		if (event.getEntity() instanceof ServerPlayer joined) {
			// The joining player receives every online player's state, as sync only sends on
			// change.
			for (ServerPlayer player : joined.server.getPlayerList().getPlayers())
				PacketDistributor.sendToPlayer(joined, payload(player));
		}
	}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		sync(event.getEntity());
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		sync(event.getEntity());
		if (event.getEntity() instanceof ServerPlayer destination)
			PacketDistributor.sendToPlayer(destination, payload(destination));
	}

	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking event) {
		// A new watcher gets the target's current state, which change-based syncing would not
		// resend.
		if (event.getEntity() instanceof ServerPlayer watcher && event.getTarget() instanceof LivingEntity target)
			PacketDistributor.sendToPlayer(watcher, payload(target));
	}

	public static ForgettingPayload payload(LivingEntity entity) {
		return new ForgettingPayload(entity.getId(), entity.getUUID(), fade(entity),
				entity.getPersistentData().getCompound(KEY).getBoolean("unobserved"));
	}

	// Removal only goes through from sync, or once the forgetting state has been cleared.
	public static boolean protectedEffect(LivingEntity entity) {
		// Removal is blocked server-side while the status exists, unless sync itself is removing
		// the effect.
		return !entity.level().isClientSide() && entity.getPersistentData().contains(KEY)
				&& !DISPLAY_REMOVAL.get();
	}

	public static boolean clearByCommand(LivingEntity entity) {
		// Reports whether there was anything to clear; KEY is removed before the effect so
		// protectedEffect lets the removal through.
		boolean had = entity.getPersistentData().contains(KEY) || entity.hasEffect(ForgettingContent.EFFECT);
		entity.getPersistentData().remove(KEY);
		entity.getAttribute(Attributes.MAX_HEALTH).removeModifier(HEALTH_LOSS);
		entity.removeEffect(ForgettingContent.EFFECT);
		sync(entity);
		return had;
	}

	@SubscribeEvent
	public static void effectRemoved(MobEffectEvent.Remove event) {
		if (event.getEffect().value() == ForgettingContent.EFFECT.get()
				&& protectedEffect(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void effectAdded(MobEffectEvent.Added event) {
		LivingEntity entity = event.getEntity();
		// An effect applied from elsewhere starts a status only if none exists; infinite durations
		// become PERIOD, others use their duration.
		if (entity.level().isClientSide() || event.getEffectInstance().getEffect().value() != ForgettingContent.EFFECT.get()
				|| entity.getPersistentData().contains(KEY)) return;
		CompoundTag saved = new CompoundTag();
		saved.putInt("remaining", event.getEffectInstance().isInfiniteDuration() ? PERIOD : event.getEffectInstance().getDuration());
		entity.getPersistentData().put(KEY, saved);
	}

	/**
	 * Updates movement, then adds or refreshes the effect while remaining is positive and the
	 * entity is alive, replacing it only when it drifts more than 10 ticks from remaining, which
	 * tolerates the 10-tick step.
	 */
	public static void sync(LivingEntity entity) {
		if (entity.level().isClientSide()) return;
		ForgettingConsequences.updateMovement(entity);
		int time = entity.getPersistentData().getCompound(KEY).getInt("remaining");
		MobEffectInstance mobEffect = entity.getEffect(ForgettingContent.EFFECT);
		if (time > 0 && entity.isAlive()) {
			if (mobEffect == null || Math.abs(mobEffect.getDuration() - time) > 10)
				entity.addEffect(new MobEffectInstance(ForgettingContent.EFFECT, time, 0, false, false, true));
		} else if (mobEffect != null) {
			DISPLAY_REMOVAL.set(true);
			// The finally block clears the flag even if removal throws, so later removals stay
			// protected.
			try { entity.removeEffect(ForgettingContent.EFFECT); }
			finally { DISPLAY_REMOVAL.remove(); }
		}
		ForgettingPayload payload = payload(entity);
		String value = payload.fade() + ":" + payload.unobserved();
		// put returns the previous string, so a packet goes out only on change; player states go
		// to all players and other entities' states only to trackers and themselves.
		if (!value.equals(LAST_SENT.put(entity, value))) {
			if (entity instanceof ServerPlayer) PacketDistributor.sendToAllPlayers(payload);
			else PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload);
		}
	}
}
