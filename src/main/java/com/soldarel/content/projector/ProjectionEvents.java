/*
 * Tags server mobs as projections by storing a compound under ROOT in their persistent data, then
 * enforces the rules that follow from that tag through NeoForge event handlers. The mark methods
 * write the tag and call restrict, and inheritFrom copies it onto offspring. Join, tick and
 * removal handlers check the tag against its authority: a portable owner and device, a live owning
 * Mob, or a device ledger entry. Projections whose authority is gone or whose ExpireAt has passed
 * are despawned. Exhibit projections are frozen and kept hovering over their origin, and damage,
 * targeting, drops, breeding, splitting, conversion and interaction involving projections are
 * cancelled or emptied. Separately, killing a Mob with a blank rune in the offhand starts a
 * capture, and the server tick swaps the rune after CAPTURE_TICKS if the same stack is still held.
 */
package com.soldarel.content.projector;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;
import com.soldarel.content.projector.illager.ProjectionGuidanceGoal;
import com.soldarel.content.projector.illager.ProjectionistHealthCap;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class ProjectionEvents {

	/**
	 * Key of the persistent-data compound; on the server, having a compound under this key is what
	 * makes an entity a projection.
	 */
	public static final String ROOT = "soldarel:projection";
	/**
	 * Game ticks between the kill and the rune swap, measured against the player's level game time
	 * in tick.
	 */
	public static final int CAPTURE_TICKS = 40;
	/**
	 * Id of the scale modifier, reused so applyScale can find and replace only its own modifier.
	 */
	private static final ResourceLocation SCALE = Soldarel.id("projection_scale");

	/**
	 * held is the exact offhand stack at the kill, kept for an identity check; result is the rune
	 * from RuneData.capture; began is the level game time of the kill.
	 */
	private record Capture(ItemStack held, ItemStack result, long began) {
	}

	/**
	 * At most one pending capture per player; weak keys let discarded player objects drop out, and
	 * tick, logout, dimension change and server stop also remove entries.
	 */
	private static final Map<ServerPlayer, Capture> CAPTURES = new WeakHashMap<>();
	/**
	 * Projections that joined a server level, checked later in tick in batches; weak references
	 * let entities that are gone meanwhile be collected.
	 */
	private static final Queue<WeakReference<Entity>> JOINED = new ConcurrentLinkedQueue<>();

	/**
	 * Whether {@code entity} is a Mob Projection.
	 *
	 * <p>Servers check the persistent projection tag. Clients keep their explicit projection mirror, as server NBT is
	 * not available there.</p>
	 */
	public static boolean isProjection(Entity entity) {
		if (entity == null) {
			return false;
		}
		return entity.level().isClientSide()
				? ProjectionPayloads.clientProjection.test(entity)
				: entity.getPersistentData().contains(ROOT, Tag.TAG_COMPOUND);
	}

	/**
	 * True from the kill until tick swaps in the rune or drops the capture.
	 */
	public static boolean pending(ServerPlayer player) {
		return CAPTURES.containsKey(player);
	}

	/**
	 * Projection mode flags for {@code entity}. Server reads persistent data; client reads the authoritative sync mirror.
	 */
	public static int flags(Entity entity) {
		// Null and non-projections report 0, so isExhibit and isRealistic are false for them.
		if (entity == null || !isProjection(entity)) {
			return 0;
		}
		return entity.level().isClientSide()
				? ProjectionPayloads.clientFlags.applyAsInt(entity)
				: entity.getPersistentData().getCompound(ROOT).getInt("Flags");
	}

	public static boolean isExhibit(Entity entity) {
		// Tests bit 2 of the flags; e.g. flags 3 is both exhibit and realistic, while flags 8 is
		// neither.
		return (flags(entity) & 2) != 0;
	}

	public static boolean isRealistic(Entity entity) {
		return (flags(entity) & 1) != 0;
	}

	/**
	 * Returns the exact live Mob whose authority may control {@code projection}, or null when projection state is absent,
	 * not server controlled, non-Mob authority is used, or the authority has disappeared.
	 */
	public static Mob ownedController(Entity projection) {
		// ownedActor only returns Mobs, so this is null exactly when ownedActor is.
		LivingEntity owner = ownedActor(projection);
		return owner instanceof Mob mob ? mob : null;
	}

	private static LivingEntity ownedActor(Entity projection) {
		// The owner is looked up by UUID in a server level, so client entities and non-projections
		// have no owner here.
		if (projection == null || !(projection.level() instanceof ServerLevel level) || !isProjection(projection)) {
			return null;
		}
		CompoundTag data = projection.getPersistentData().getCompound(ROOT);
		// Portable projections belong to a player and are excluded even if an Owner UUID is also
		// present.
		if (data.hasUUID("PortableOwner") || !data.hasUUID("Owner")) {
			return null;
		}
		// Only an owner loaded in the projection's current level is found; an owner in another
		// dimension gives null.
		Entity owner = level.getEntity(data.getUUID("Owner"));
		return owner instanceof Mob mob && mob.isAlive() ? mob : null;
	}

	/**
	 * Whether {@code a} and {@code b} are allied through the live Mob that owns either of them.
	 */
	public static boolean areOwnedAllies(Entity a, Entity b) {
		if (a == null || b == null) {
			return false;
		}
		LivingEntity owner = ownedActor(a);
		LivingEntity other = ownedActor(b);
		// Checks both directions: a's owner is b, is also b's owner, or is allied to b; otherwise
		// b's owner is a or allied to a. Two projections owned by the same Mob match through owner
		// == other.
		if (owner != null && (owner == b || owner == other || owner.isAlliedTo(b))) {
			return true;
		}
		return other != null && (other == a || other.isAlliedTo(a));
	}

	public static void mark(Mob mob, ServerLevel origin, BlockPos pos, UUID device) {
		mark(mob, origin, pos, device, ProjectionOptions.DEFAULT);
	}

	public static void mark(Mob mob, ServerLevel origin, BlockPos pos, UUID device, ProjectionOptions settings) {
		// A fresh compound replaces any earlier projection data on the mob rather than merging
		// with it.
		CompoundTag tag = new CompoundTag();
		tag.putUUID("Device", device);
		tag.putLong("OriginPos", pos.asLong());
		tag.putString("Dimension", origin.dimension().location().toString());
		// Bit 8 is added on top of the option flags whenever BossSoul.isBoss accepts the mob type.
		tag.putInt("Flags", settings.flags() | (BossSoul.isBoss(mob.getType()) ? 8 : 0));
		tag.putInt("ScalePercent", settings.scalePercent());
		tag.putBoolean("Looping", settings.looping());
		// A lifetime of zero or less writes no ExpireAt, so the projection never expires by time;
		// otherwise, e.g., game time 1000 and lifetime 600 give ExpireAt 1600.
		if (settings.lifetimeTicks() > 0) {
			tag.putLong("ExpireAt", origin.getGameTime() + settings.lifetimeTicks());
		}
		mob.getPersistentData().put(ROOT, tag);
		// The tag is stored before this point because restrict reads ScalePercent back from the
		// stored compound.
		if (settings.exhibit()) {
			prepareExhibit(mob);
		}
		restrict(mob);
	}

	public static void markOwned(Mob mob, Mob owner) {
		markOwned(mob, owner, ProjectionOptions.DEFAULT);
	}

	public static void markOwned(Mob mob, Mob owner, ProjectionOptions options) {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("Owner", owner.getUUID());
		tag.putString("Dimension", owner.level().dimension().location().toString());
		tag.putInt("Flags", options.flags() | (BossSoul.isBoss(mob.getType()) ? 8 : 0));
		tag.putInt("ScalePercent", options.scalePercent());
		// OriginPos is the mob's own block position, and Dimension comes from the owner, which
		// origin later uses for the expiry and authority checks.
		tag.putLong("OriginPos", mob.blockPosition().asLong());
		tag.putBoolean("Looping", options.looping());
		if (options.lifetimeTicks() > 0) {
			tag.putLong("ExpireAt", owner.level().getGameTime() + options.lifetimeTicks());
		}
		mob.getPersistentData().put(ROOT, tag);
		if (options.exhibit()) {
			prepareExhibit(mob);
		}
		restrict(mob);
		// Registers the owner and projection pair in the ledger; invalidAuthority later asks that
		// ledger whether the pair is still active.
		if (owner.level() instanceof ServerLevel level) {
			ProjectorLedger.get(level).register(owner.getUUID(), mob.getUUID());
		}
	}

	public static void markPortable(Mob mob, ServerPlayer owner, UUID device, ProjectionOptions options) {
		mark(mob, owner.serverLevel(), mob.blockPosition(), device, options);
		// getCompound returns the compound that mark just stored, so PortableOwner lands in the
		// saved data; restrict has already run without it.
		mob.getPersistentData().getCompound(ROOT).putUUID("PortableOwner", owner.getUUID());
	}

	/**
	 * Copies the parent's authority, mode, lifetime and health-cap keys onto a child and gives it
	 * the parent's root, so the ledger and portable checks treat the child as part of the same
	 * projection.
	 */
	static void inheritFrom(Mob child, Entity parent) {
		CompoundTag previous = parent.getPersistentData().getCompound(ROOT);
		CompoundTag tag = new CompoundTag();
		for (String key : List.of("Device", "PortableOwner", "Owner", "Dimension", "Flags", "ScalePercent",
				"ExpireAt", "Looping", "NpcHealthCap")) {
			if (previous.contains(key)) {
				tag.put(key, previous.get(key).copy());
			}
		}
		// The root is the parent's RootProjection, or the parent's own UUID if it is a root, so in
		// a chain of grandparent, parent and child every descendant points to the grandparent.
		tag.putUUID("RootProjection", authorityId(parent, previous));
		tag.putUUID("ParentProjection", parent.getUUID());
		// Generation counts hops from the root and is clamped to 1..1024; a root has no
		// Generation, reads 0, and its child gets 1.
		tag.putInt("Generation", Math.clamp(previous.getInt("Generation") + 1, 1, 1024));
		// OriginPos is reset to the child's position, so an exhibit child hovers over its own spot
		// and not over the parent's.
		tag.putLong("OriginPos", child.blockPosition().asLong());
		child.getPersistentData().put(ROOT, tag);
		restrict(child);
		if (isExhibit(child)) {
			prepareExhibit(child);
		}
		ProjectionistHealthCap.enforce(child);
		// The payload is sent after the tag, restrictions and health cap are all in place.
		ProjectionPayloads.send(child);
	}

	private static UUID authorityId(Entity entity, CompoundTag tag) {
		return tag.hasUUID("RootProjection") ? tag.getUUID("RootProjection") : entity.getUUID();
	}

	/**
	 * Returns true when the projection should go. A null origin level is invalid. Portable
	 * projections defer to PortableProjectionManager. Mob-owned ones need a live Mob owner in the
	 * origin level and an active ledger entry for owner and root. Any others need a Device UUID
	 * with an active ledger entry.
	 */
	private static boolean invalidAuthority(Entity entity, ServerLevel world) {
		if (world == null) {
			return true;
		}
		CompoundTag tag = entity.getPersistentData().getCompound(ROOT);
		UUID root = authorityId(entity, tag);
		if (tag.hasUUID("PortableOwner")) {
			return !tag.hasUUID("Device") || !PortableProjectionManager.validProjection(
					world, tag.getUUID("PortableOwner"), tag.getUUID("Device"), root);
		}
		if (tag.hasUUID("Owner")) {
			return !(world.getEntity(tag.getUUID("Owner")) instanceof Mob owner) || !owner.isAlive()
					|| !ProjectorLedger.get(world).isActive(tag.getUUID("Owner"), root);
		}
		return !tag.hasUUID("Device") || !ProjectorLedger.get(world).isActive(tag.getUUID("Device"), root);
	}

	public static void applyScale(Mob mob, int percent) {
		AttributeInstance attribute = mob.getAttribute(Attributes.SCALE);
		if (attribute == null) {
			return;
		}
		// Clamps to 20..300 and converts to an ADD_MULTIPLIED_TOTAL amount: 150 gives 0.5, 50
		// gives -0.5, 500 becomes 300 and gives 2.0, and 100 gives 0, which only removes the
		// modifier.
		double amount = Math.clamp(percent, 20, 300) / 100.0D - 1.0D;
		AttributeModifier existing = attribute.getModifier(SCALE);
		// An equal modifier is left alone, which avoids a remove and a dimension refresh each time
		// restrict runs.
		if (existing != null && existing.amount() == amount) {
			return;
		}
		attribute.removeModifier(SCALE);
		if (amount != 0.0D) {
			attribute.addTransientModifier(new AttributeModifier(SCALE, amount,
					AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
		// Recomputes the bounding box from the changed scale.
		mob.refreshDimensions();
	}

	/**
	 * Stops AI, gravity, collision, damage, targeting, pathing, motion and sound; projectionTick
	 * calls this on every exhibit tick, so these settings are reapplied continually.
	 */
	private static void prepareExhibit(Mob mob) {
		mob.setNoAi(true);
		mob.setNoGravity(true);
		mob.noPhysics = true;
		mob.setInvulnerable(true);
		mob.setTarget(null);
		mob.getNavigation().stop();
		mob.setDeltaMovement(Vec3.ZERO);
		mob.setSilent(true);
	}

	private static void restrict(Mob mob) {
		CompoundTag data = mob.getPersistentData().getCompound(ROOT);
		// A missing ScalePercent defaults to 100, which leaves no modifier.
		applyScale(mob, data.contains("ScalePercent") ? data.getInt("ScalePercent") : 100);
		// Guidance is restored only for Mob-owned projections that carry a GuidanceTarget.
		if (data.hasUUID("Owner") && data.hasUUID("GuidanceTarget")) {
			ProjectionGuidanceGoal.restore(mob);
		}
		// Keeps the projection from despawning naturally, picking up loot, dropping experience or
		// dropping any equipment slot.
		mob.setPersistenceRequired();
		mob.setCanPickUpLoot(false);
		mob.skipDropExperience();
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			mob.setDropChance(slot, 0.0F);
		}
	}

	/**
	 * Resolves the stored Dimension id against the server's levels; an unparsable id or an
	 * unloaded dimension gives null, which fails the authority check and skips the expiry check.
	 */
	private static ServerLevel origin(Entity mob) {
		if (!(mob.level() instanceof ServerLevel server)) {
			return null;
		}
		ResourceLocation id = ResourceLocation.tryParse(mob.getPersistentData().getCompound(ROOT).getString("Dimension"));
		return id == null ? null : server.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
	}

	/**
	 * Only a root, whose authority id is its own UUID, completes its ledger entry, so removing a
	 * child leaves the entry active. Owner is checked before Device.
	 */
	private static void completed(Entity mob) {
		CompoundTag tag = mob.getPersistentData().getCompound(ROOT);
		if (!authorityId(mob, tag).equals(mob.getUUID())) {
			return;
		}
		ServerLevel world = origin(mob);
		if (world != null) {
			if (tag.hasUUID("Owner")) {
				ProjectorLedger.get(world).complete(tag.getUUID("Owner"), mob.getUUID());
			} else if (tag.hasUUID("Device")) {
				ProjectorLedger.get(world).complete(tag.getUUID("Device"), mob.getUUID());
			}
		}
	}

	public static void despawn(Entity entity) {
		// Removed entities and client levels are ignored, so calling this again after discard does
		// nothing.
		if (entity.isRemoved() || !(entity.level() instanceof ServerLevel server)) {
			return;
		}
		completed(entity);
		// Particle spread follows the bounding box but is capped; e.g. width 1.0 spreads 0.4
		// sideways, and height 4 spreads 1.2 vertically instead of 1.4.
		server.sendParticles(ParticleTypes.SOUL, entity.getX(),
				entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
				18, Math.min(0.65D, entity.getBbWidth() * 0.4D), Math.min(1.2D, entity.getBbHeight() * 0.35D),
				Math.min(0.65D, entity.getBbWidth() * 0.4D), 0.035D);
		server.sendParticles(ParticleTypes.END_ROD, entity.getX(),
				entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
				12, 0.3D, 0.5D, 0.3D, 0.03D);
		server.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
				SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.7F, 1.65F);
		entity.discard();
	}

	/**
	 * Highest priority, so cancelling here skips the entity's own tick for despawned and exhibit
	 * projections.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void projectionTick(EntityTickEvent.Pre e) {
		Entity entity = e.getEntity();
		// Inheritance is tried for every server entity on its first ticks and then every 20 ticks,
		// before the projection test, so a newly tagged child is handled in the same call.
		if (!entity.level().isClientSide() && (entity.tickCount <= 1 || entity.tickCount % 20 == 0)) {
			ProjectionInheritance.tryInherit(entity);
		}
		if (!isProjection(entity)) {
			return;
		}
		if (entity.level() instanceof ServerLevel server) {
			CompoundTag tag = entity.getPersistentData().getCompound(ROOT);
			ServerLevel source = origin(entity);
			// Expiry uses the origin level's clock, the same one ExpireAt was written from.
			if (tag.contains("ExpireAt") && source != null && source.getGameTime() >= tag.getLong("ExpireAt")) {
				despawn(entity);
				e.setCanceled(true);
				return;
			}
			// Authority is checked only once every 20 ticks, using the origin level.
			if (entity.tickCount % 20 == 0 && invalidAuthority(entity, source)) {
				despawn(entity);
				e.setCanceled(true);
				return;
			}
		}
		if (!isExhibit(entity) || !(entity instanceof Mob mob)) {
			return;
		}
		prepareExhibit(mob);
		if (entity.level() instanceof ServerLevel serverLevel) {
			// Exhibits hover 1.35 blocks above the centre of OriginPos with a sine bob of up to
			// 0.09 and spin 1.5 degrees per tick, wrapping every 240 ticks, i.e. 360 degrees.
			BlockPos pos = BlockPos.of(entity.getPersistentData().getCompound(ROOT).getLong("OriginPos"));
			long time = serverLevel.getGameTime();
			float yaw = (time % 240L) * 1.5F;
			// Storing the previous position and rotation first lets the move be interpolated from
			// the last frame.
			entity.setOldPosAndRot();
			entity.setPos(pos.getX() + 0.5D, pos.getY() + 1.35D + Math.sin(time * 0.065D) * 0.09D,
					pos.getZ() + 0.5D);
			entity.setYRot(yaw);
			mob.setYBodyRot(yaw);
			mob.setYHeadRot(yaw);
			entity.fallDistance = 0.0F;
			// Cancelling skips the mob's normal tick, so the pose set here is not overwritten.
			e.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void exhibitTarget(LivingChangeTargetEvent e) {
		ProjectionInheritance.tryInherit(e.getEntity());
		// Any target involving an exhibit is vetoed; a target that is an owned ally is replaced
		// with no target instead.
		if (e.getNewAboutToBeSetTarget() != null
				&& (isExhibit(e.getEntity()) || isExhibit(e.getNewAboutToBeSetTarget()))) {
			e.setCanceled(true);
		} else if (areOwnedAllies(e.getEntity(), e.getNewAboutToBeSetTarget())) {
			e.setNewAboutToBeSetTarget(null);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void exhibitDamage(LivingIncomingDamageEvent e) {
		// Inheritance is tried on the victim and the attacker so the checks below see current
		// tags. Damage to or from an exhibit, including through a projectile's direct entity, is
		// cancelled, as is damage between owned allies.
		ProjectionInheritance.tryInherit(e.getEntity());
		if (e.getSource().getEntity() != null) {
			ProjectionInheritance.tryInherit(e.getSource().getEntity());
		}
		if (isExhibit(e.getEntity()) || isExhibit(e.getSource().getEntity())
				|| isExhibit(e.getSource().getDirectEntity())) {
			e.setCanceled(true);
		} else if (areOwnedAllies(e.getEntity(), e.getSource().getEntity())) {
			e.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void join(EntityJoinLevelEvent e) {
		// Only queued here; the authority check, restrictions and payload happen in tick.
		if (!e.getLevel().isClientSide() && isProjection(e.getEntity())) {
			JOINED.add(new WeakReference<>(e.getEntity()));
		}
	}

	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking e) {
		// Each player who starts tracking a projection is sent its state directly.
		if (e.getEntity() instanceof ServerPlayer player && isProjection(e.getTarget())) {
			ProjectionPayloads.send(player, e.getTarget());
		}
	}

	@SubscribeEvent
	public static void removed(EntityLeaveLevelEvent e) {
		Entity.RemovalReason reason = e.getEntity().getRemovalReason();
		// Only removals that destroy the entity, such as kill or discard, complete the ledger
		// entry; unloading does not.
		if (!e.getLevel().isClientSide() && reason != null && reason.shouldDestroy()
				&& isProjection(e.getEntity())) {
			completed(e.getEntity());
		}
	}

	/**
	 * Lowest priority, so this runs after other death handlers. Projections only complete. A
	 * capture starts only for a Mob killed by a live, non-spectating player with a blank rune in
	 * the offhand, no capture already pending, and both rune items obtainable.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void death(LivingDeathEvent e) {
		if (!(e.getEntity().level() instanceof ServerLevel level)) {
			return;
		}
		ProjectionInheritance.tryInherit(e.getEntity());
		if (isProjection(e.getEntity())) {
			completed(e.getEntity());
			return;
		}
		if (!(e.getEntity() instanceof Mob mob)
				|| !(e.getSource().getEntity() instanceof ServerPlayer player)
				|| !player.isAlive() || player.isSpectator()
				|| !player.getOffhandItem().is(ProjectorContent.BLANK_RUNE.get())
				|| CAPTURES.containsKey(player)
				|| !ItemAvailability.canObtain(ProjectorContent.BLANK_RUNE.get())
				|| !ItemAvailability.canObtain(ProjectorContent.RUNE.get())) {
			return;
		}
		ItemStack result = RuneData.capture(mob);
		// An empty result means the mob cannot be captured; the player is told so and nothing is
		// queued.
		if (result.isEmpty()) {
			player.displayClientMessage(Component.translatable("message.soldarel.projector.unsupported"), true);
			return;
		}
		// The offhand stack object itself is stored so tick can confirm the same stack is still
		// held.
		CAPTURES.put(player, new Capture(player.getOffhandItem(), result, level.getGameTime()));
		ProjectionPayloads.capture(mob, player);
		level.playSound(null, mob.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.8F, 0.8F);
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post e) {
		MinecraftServer server = e.getServer();
		// At most 256 queued joins are handled per server tick; any rest waits for later ticks.
		for (int i = 0; i < 256; i++) {
			WeakReference<Entity> ref = JOINED.poll();
			if (ref == null) {
				break;
			}
			Entity entity = ref.get();
			// Entries whose entity was collected, removed, is client-side or belongs to another
			// server are dropped without processing.
			if (entity == null || entity.isRemoved() || !(entity.level() instanceof ServerLevel current)
					|| current.getServer() != server) {
				continue;
			}
			entity.getPersistentData().getCompound(ROOT);
			ServerLevel world = origin(entity);
			// A projection that joins without valid authority is despawned; the others get their
			// restrictions reapplied and their state sent.
			if (invalidAuthority(entity, world)) {
				despawn(entity);
				continue;
			}
			if (entity instanceof Mob mob) {
				restrict(mob);
				if (isExhibit(mob)) {
					prepareExhibit(mob);
				}
			}
			ProjectionPayloads.send(entity);
		}
		Iterator<Map.Entry<ServerPlayer, Capture>> it = CAPTURES.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ServerPlayer, Capture> entry = it.next();
			ServerPlayer player = entry.getKey();
			Capture task = entry.getValue();
			if (player.server != server) {
				continue;
			}
			// The capture holds only while the player is alive, present, not spectating, still the
			// listed player for that UUID, and holds the very same single blank-rune stack in the
			// offhand; any other state drops the capture and leaves the offhand as it is.
			if (player.isAlive() && !player.isRemoved() && !player.isSpectator()
					&& server.getPlayerList().getPlayer(player.getUUID()) == player
					&& player.getOffhandItem() == task.held
					&& task.held.is(ProjectorContent.BLANK_RUNE.get())
					&& task.held.getCount() == 1) {
				// E.g. with began 1000 the capture waits through times 1000 to 1039 and swaps at
				// 1040.
				if (player.serverLevel().getGameTime() - task.began < CAPTURE_TICKS) {
					continue;
				}
				it.remove();
				player.setItemInHand(InteractionHand.OFF_HAND, task.result);
				// Pushes the replaced offhand slot to the client.
				player.inventoryMenu.broadcastChanges();
				player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
						SoundSource.PLAYERS, 0.65F, 1.5F);
			} else {
				it.remove();
			}
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) {
			// A pending capture ends on logout.
			CAPTURES.remove(p);
		}
	}

	@SubscribeEvent
	public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) {
			// A pending capture ends on a dimension change.
			CAPTURES.remove(p);
		}
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent e) {
		// Clears static state so none of it carries into another server started in the same
		// process.
		CAPTURES.clear();
		JOINED.clear();
	}

	/**
	 * Lowest priority with receiveCanceled, so projection drops are cleared and cancelled even
	 * after other handlers changed or cancelled the event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void drops(LivingDropsEvent e) {
		ProjectionInheritance.tryInherit(e.getEntity());
		if (isProjection(e.getEntity())) {
			e.getDrops().clear();
			e.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void experience(LivingExperienceDropEvent e) {
		ProjectionInheritance.tryInherit(e.getEntity());
		if (isProjection(e.getEntity())) {
			// Projections drop no experience, at whatever priority the experience was set.
			e.setDroppedExperience(0);
		}
	}

	@SubscribeEvent
	public static void split(MobSplitEvent e) {
		if (isProjection(e.getParent())) {
			// Projections never split into smaller mobs.
			e.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void convert(LivingConversionEvent.Pre e) {
		if (isProjection(e.getEntity())) {
			// The conversion is cancelled and deferred by a 600-tick timer before it is attempted
			// again.
			e.setConversionTimer(600);
			e.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void breed(BabyEntitySpawnEvent e) {
		// No baby is spawned if either parent is a projection.
		if (isProjection(e.getParentA()) || isProjection(e.getParentB())) {
			e.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void interact(PlayerInteractEvent.EntityInteract e) {
		// Player interaction with a projection fails at high priority for both the general and the
		// specific interaction event.
		if (isProjection(e.getTarget())) {
			e.setCanceled(true);
			e.setCancellationResult(InteractionResult.FAIL);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void interactSpecific(PlayerInteractEvent.EntityInteractSpecific e) {
		if (isProjection(e.getTarget())) {
			e.setCanceled(true);
			e.setCancellationResult(InteractionResult.FAIL);
		}
	}

	@SubscribeEvent
	public static void emptySneakUse(PlayerInteractEvent.RightClickBlock e) {
		// Forces block use for a main-hand, sneaking, non-spectator right click on a loaded
		// projector block, with an empty hand or a ProjectorUpgradeItem, unless another handler
		// already denied block use.
		if (e.getUseBlock() == TriState.FALSE
				|| !e.getEntity().isShiftKeyDown() || e.getEntity().isSpectator()
				|| !e.getItemStack().isEmpty() && !(e.getItemStack().getItem() instanceof ProjectorUpgradeItem)
				|| e.getHand() != InteractionHand.MAIN_HAND || !e.getLevel().hasChunkAt(e.getPos())
				|| !e.getLevel().getBlockState(e.getPos()).is(ProjectorContent.BLOCK.get())) {
			return;
		}
		e.setUseBlock(TriState.TRUE);
	}

	/**
	 * Holds only static handlers and is never instantiated.
	 */
	private ProjectionEvents() {
	}
}
