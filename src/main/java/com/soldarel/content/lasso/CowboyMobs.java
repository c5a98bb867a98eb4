/*
 * Turns zombies and skeletons into cowboys that wear the hat and hold a random obtainable lasso,
 * optionally riding a zombie horse, skeleton horse or cow. For natural spawns, spawn finalization
 * only writes PENDING and possibly MOUNT_PENDING into persistent data. The entity tick later
 * equips the mob and adds its mount on the server thread, queuing the work through QUEUED when the
 * tick arrives on another thread. Mounts get a ride goal and a movement speed modifier while a
 * living cowboy sits on them. navigate and stopNavigation let cowboy goals steer the mount instead
 * of the rider, and the /soldarel cowboy command goes through spawn.
 */
package com.soldarel.content.lasso;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;
import com.soldarel.LassoConfig;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/** Natural cowboys, mount behaviour, and one shared spawner/commands. */
@EventBusSubscriber(modid = "soldarel")
public final class CowboyMobs {
	/**
	 * Persistent-data flag written by equip; together with being a zombie or skeleton, it makes
	 * isCowboy true.
	 */
	public static final String MARKER = "soldarel:cowboy";
	/**
	 * Written during spawn finalization and cleared by finishNatural, so equipping waits until the
	 * mob is ticking in a server level.
	 */
	public static final String PENDING = "soldarel:cowboy_pending";
	/**
	 * Read once in finishNatural and removed there; it decides only whether a mount is added.
	 */
	public static final String MOUNT_PENDING = "soldarel:cowboy_mount_pending";
	/**
	 * Identifier used to find, compare and remove the mount's movement speed modifier.
	 */
	public static final ResourceLocation MOUNT_SPEED = Soldarel.id("cowboy_mount_speed");

	/**
	 * UUIDs of mobs whose finishNatural call has been handed to the server thread. A false result
	 * from add keeps a mob from being queued twice before its task runs, and the task removes the
	 * UUID in finally even if finishing throws.
	 */
	private static final Set<UUID> QUEUED = ConcurrentHashMap.newKeySet();

	/**
	 * Exact type comparison, so only plain zombies and skeletons qualify, not other zombie or
	 * skeleton types.
	 */
	private static boolean kind(Mob mob) {
		return mob.getType() == EntityType.ZOMBIE || mob.getType() == EntityType.SKELETON;
	}

	public static boolean isCowboy(Mob mob) {
		return kind(mob) && mob.getPersistentData().getBoolean(MARKER);
	}

	/**
	 * Cowboys need both the hat and at least one lasso colour to be obtainable under
	 * ItemAvailability.
	 */
	private static boolean available() {
		return ItemAvailability.canObtain(LassoContent.COWBOY_HAT.get())
				&& LassoContent.creativeItems().stream().anyMatch(item -> ItemAvailability.canObtain(item.get()));
	}

	/**
	 * Only server-side natural or chunk-generation spawns of eligible mobs that are neither
	 * cowboys already nor pending are rolled.
	 */
	public static void considerNatural(Mob mob, MobSpawnType reason) {
		if (mob.level().isClientSide
				|| !kind(mob)
				|| isCowboy(mob)
				|| mob.getPersistentData().getBoolean(PENDING)
				|| reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION
				|| !available()) {
			return;
		}

		// There are two independent rolls. For example, a cowboy chance of 0.05 with a roll of
		// 0.03 sets PENDING; a second roll of 0.4 against a mount chance of 0.25 leaves
		// MOUNT_PENDING unset.
		if (mob.getRandom().nextDouble() >= LassoConfig.cowboyChance(mob.getType() == EntityType.SKELETON)) return;
		mob.getPersistentData().putBoolean(PENDING, true);
		if (mob.getRandom().nextDouble() < LassoConfig.cowboyMountChance()) {
			mob.getPersistentData().putBoolean(MOUNT_PENDING, true);
		}
	}

	/**
	 * Picks uniformly among the obtainable lasso colours; with three obtainable, nextInt(3)
	 * chooses one. If no colour or the hat is obtainable, the mob is left untouched and unmarked,
	 * so isCowboy stays false.
	 */
	public static void equip(Mob mob) {
		if (!kind(mob)) return;
		List<DeferredItem<? extends Item>> colors = LassoContent.creativeItems().stream()
				.filter(item -> ItemAvailability.canObtain(item.get()))
				.toList();
		if (colors.isEmpty() || !ItemAvailability.canObtain(LassoContent.COWBOY_HAT.get())) return;
		mob.getPersistentData().putBoolean(MARKER, true);
		mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(LassoContent.COWBOY_HAT.get()));
		mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(
				colors.get(mob.getRandom().nextInt(colors.size())).get()));
		// A baby zombie chosen as a cowboy is made adult.
		if (mob instanceof Zombie zombie) zombie.setBaby(false);
		LassoMobGoal.install(mob);
	}

	@SubscribeEvent
	public static void natural(FinalizeSpawnEvent event) {
		// Cancelled spawns are skipped, so no flags are written for mobs that will not be added.
		if (!event.isCanceled()) considerNatural(event.getEntity(), event.getSpawnType());
	}

	@SubscribeEvent
	public static void join(EntityJoinLevelEvent event) {
		// The goal is installed on every server-side mount kind that joins a level, including
		// mounts loaded from saves. It stays idle unless a cowboy rides.
		if (!event.getLevel().isClientSide && event.getEntity() instanceof Mob mob && mountKind(mob)) {
			installMountGoal(mob);
		}
	}

	@SubscribeEvent
	public static void tick(EntityTickEvent.Post event) {
		// Ignores non-mobs and client-side entities.
		if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
		if (kind(mob) && mob.getPersistentData().getBoolean(PENDING)) {
			// On the server thread the work runs at once. Otherwise it is queued, and the task
			// rechecks that the mob is still alive, not removed and in the same level before
			// finishing.
			if (level.getServer().isSameThread()) {
				finishNatural(level, mob);
			} else if (QUEUED.add(mob.getUUID())) {
				level.getServer().execute(() -> {
					try {
						if (mob.isAlive() && !mob.isRemoved() && mob.level() == level) {
							finishNatural(level, mob);
						}
					} finally {
						QUEUED.remove(mob.getUUID());
					}
				});
			}
		}
		// Refreshed every tick, so changes to the rider or to the configured bonus take effect
		// without respawning.
		if (mountKind(mob)) updateSpeed(mob);
	}

	private static void finishNatural(ServerLevel level, Mob mob) {
		// Rechecked because a queued task can run after a direct tick has already handled the
		// flag.
		if (!mob.getPersistentData().getBoolean(PENDING)) return;
		// A chicken vehicle is left first, so a naturally rolled cowboy never stays on a chicken
		// and may instead get one of the three mount kinds.
		if (mob.getVehicle() instanceof Chicken) mob.stopRiding();
		mob.getPersistentData().remove(PENDING);
		equip(mob);

		boolean riding = mob.getPersistentData().getBoolean(MOUNT_PENDING);
		// Removed even when no mount is added, so the mount roll is spent once.
		mob.getPersistentData().remove(MOUNT_PENDING);
		// isCowboy is checked because equip may have declined; a mob that still rides something
		// keeps that vehicle.
		if (riding && isCowboy(mob) && !mob.isPassenger()) addMount(level, mob, null);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Drops UUIDs whose tasks may never run after the server stops, so a later server in the
		// same process starts with an empty set.
		QUEUED.clear();
	}

	/**
	 * The three kinds that may carry a cowboy, get RideGoal and receive the speed modifier.
	 */
	private static boolean mountKind(Mob mob) {
		return mob.getType() == EntityType.ZOMBIE_HORSE
				|| mob.getType() == EntityType.SKELETON_HORSE
				|| mob.getType() == EntityType.COW;
	}

	/**
	 * Returns the first living cowboy among the passengers, or null.
	 */
	private static @Nullable Mob rider(Mob mount) {
		for (Entity passenger : mount.getPassengers()) {
			if (passenger instanceof Mob mob && mob.isAlive() && isCowboy(mob)) return mob;
		}
		return null;
	}

	/**
	 * Mounts without a speed attribute, or with no passengers and no leftover modifier, return
	 * early. The modifier is removed when there is no cowboy rider or the bonus is zero. It is
	 * replaced only when it is missing or differs from the config. For example, a bonus of 0.2
	 * with ADD_MULTIPLIED_TOTAL multiplies the final speed by 1.2.
	 */
	private static void updateSpeed(Mob mount) {
		AttributeInstance speed = mount.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed == null) return;
		if (!mount.isVehicle() && !speed.hasModifier(MOUNT_SPEED)) return;
		AttributeModifier current = speed.getModifier(MOUNT_SPEED);
		double bonus = LassoConfig.cowboyMountSpeedBonus();
		if (rider(mount) == null || bonus == 0.0D) {
			if (current != null) speed.removeModifier(MOUNT_SPEED);
			return;
		}
		if (current == null || current.amount() != bonus) {
			speed.removeModifier(MOUNT_SPEED);
			speed.addTransientModifier(new AttributeModifier(
					MOUNT_SPEED, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
	}

	private static void installMountGoal(Mob mount) {
		// The duplicate check stops repeated join events from stacking goals; priority 0 puts it
		// ahead of the mount's other goals.
		if (mount.goalSelector.getAvailableGoals().stream().noneMatch(goal -> goal.getGoal() instanceof RideGoal)) {
			mount.goalSelector.addGoal(0, new RideGoal(mount));
		}
	}

	/**
	 * Chases the cowboy rider's target while the rider is not bound by a lasso. Claiming the move,
	 * look and jump flags makes the mount's other goals that use them yield.
	 */
	private static final class RideGoal extends Goal {
		private final Mob mount;

		RideGoal(Mob mount) {
			this.mount = mount;
			this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
		}

		@Override
		public boolean canUse() {
			Mob rider = rider(this.mount);
			return rider != null
					&& !LassoManager.isBound(rider)
					&& rider.getTarget() != null
					&& rider.getTarget().isAlive();
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			// Runs every game tick, so look and stop decisions follow a moving target closely.
			return true;
		}

		@Override
		public void tick() {
			Mob rider = rider(this.mount);
			if (rider == null) return;
			LivingEntity target = rider.getTarget();
			if (target == null) return;
			this.mount.getLookControl().setLookAt(target, 30.0F, 30.0F);
			// The mount halts when the rider can melee, or is using an item within 18 blocks (324
			// is 18 squared). Otherwise it moves at 1.05 only if LassoManager.loadedRopePath
			// accepts the mount's box stretched toward the target and inflated by 0.1.
			if (rider.isWithinMeleeAttackRange(target)
					|| rider.isUsingItem() && rider.distanceToSqr(target) <= 324.0D) {
				this.mount.getNavigation().stop();
			} else if (LassoManager.loadedRopePath((ServerLevel) this.mount.level(),
					this.mount.getBoundingBox().expandTowards(target.position().subtract(this.mount.position())).inflate(0.1D))) {
				this.mount.getNavigation().moveTo(target, 1.05D);
			}
		}

		@Override
		public void stop() {
			// Stops the path when the goal ends, so the mount does not keep walking toward a lost
			// target.
			this.mount.getNavigation().stop();
		}
	}

	/** Moves a cowboy by steering its mount; every other rider keeps its own movement. */
	public static void navigate(Mob owner, LivingEntity target, double speed) {
		if (isCowboy(owner)
				&& owner.getVehicle() instanceof Mob mount
				&& mountKind(mount)) {
			// The rider's own navigation is stopped unless it is the same object as the mount's.
			// The mount then moves under the same box check that RideGoal uses.
			if (owner.getNavigation() != mount.getNavigation()) owner.getNavigation().stop();
			if (LassoManager.loadedRopePath((ServerLevel) owner.level(),
					mount.getBoundingBox().expandTowards(target.position().subtract(mount.position())).inflate(0.1D))) {
				mount.getNavigation().moveTo(target, speed);
			}
		} else {
			owner.getNavigation().moveTo(target, speed);
		}
	}

	/**
	 * Always stops the owner; for a cowboy on a mount kind, it also stops the mount, mirroring
	 * navigate.
	 */
	public static void stopNavigation(Mob owner) {
		owner.getNavigation().stop();
		if (isCowboy(owner)
				&& owner.getVehicle() instanceof Mob mount
				&& mountKind(mount)) {
			mount.getNavigation().stop();
		}
	}

	/**
	 * Returns null without leaving a mount behind in these cases: the owner already rides, the
	 * type is not one of the three kinds, creation fails, the box check fails, the box is outside
	 * the border or collides with blocks, the spawn is cancelled, adding fails, or riding fails.
	 */
	private static @Nullable Mob addMount(ServerLevel level, Mob owner,
			@Nullable EntityType<? extends Mob> requested) {
		if (owner.isPassenger()) return null;
		EntityType<? extends Mob> chosen = requested != null ? requested
				: switch (owner.getRandom().nextInt(3)) {
					case 0 -> EntityType.ZOMBIE_HORSE;
					case 1 -> EntityType.SKELETON_HORSE;
					default -> EntityType.COW;
				};
		if (chosen != EntityType.ZOMBIE_HORSE
				&& chosen != EntityType.SKELETON_HORSE
				&& chosen != EntityType.COW) {
			return null;
		}
		Mob mount = chosen.create(level);
		if (mount == null) return null;
		mount.moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), 0.0F);
		// The mount is placed at the owner's position and yaw, and must not collide with blocks
		// there.
		if (!LassoManager.loadedRopePath(level, mount.getBoundingBox().inflate(0.2D, 2.0D, 0.2D))
				|| !level.getWorldBorder().isWithinBounds(mount.getBoundingBox())
				|| level.getBlockCollisions(mount, mount.getBoundingBox()).iterator().hasNext()) {
			return null;
		}
		// Finalized as a JOCKEY spawn, so considerNatural never rolls the mount, while spawn
		// listeners can still cancel it.
		EventHooks.finalizeMobSpawn(mount, level, level.getCurrentDifficultyAt(mount.blockPosition()),
				MobSpawnType.JOCKEY, null);
		if (mount.isSpawnCancelled() || !level.addFreshEntity(mount)) return null;
		// Riding is forced; if it still fails, the mount has already been added, so it is
		// discarded.
		if (!owner.startRiding(mount, true)) {
			mount.discard();
			return null;
		}
		installMountGoal(mount);
		// Applies the bonus right away instead of waiting for the next tick.
		updateSpeed(mount);
		return mount;
	}

	/**
	 * Builds a cowboy at the block centre with a random yaw. It returns null when the type is not
	 * zombie or skeleton, the chunk is unloaded, the position is out of world bounds, the items
	 * are unobtainable, a placement check fails, or the spawn is cancelled. When riding is
	 * requested and no mount can be added, the new cowboy is discarded, so success always means a
	 * complete result.
	 */
	public static @Nullable Mob spawn(ServerLevel level, BlockPos pos, EntityType<? extends Mob> kind,
			boolean riding, @Nullable EntityType<? extends Mob> mountKind) {
		if ((kind != EntityType.ZOMBIE && kind != EntityType.SKELETON)
				|| !level.hasChunkAt(pos) || !level.isInWorldBounds(pos) || !available()) return null;
		Mob mob = kind.create(level);
		if (mob == null) return null;
		mob.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
				level.random.nextFloat() * 360.0F, 0.0F);
		if (!LassoManager.loadedRopePath(level, mob.getBoundingBox().inflate(2.0D, 3.0D, 2.0D))
				|| !level.noCollision(mob)
				|| !level.getWorldBorder().isWithinBounds(mob.getBoundingBox())) {
			return null;
		}
		EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos),
				MobSpawnType.SPAWN_EGG, mob instanceof Zombie ? new Zombie.ZombieGroupData(false, false) : null);
		if (mob.isSpawnCancelled()) return null;
		// Equipped before adding, so the mob enters the level already marked and armed.
		equip(mob);
		if (!level.addFreshEntity(mob)) return null;
		if (riding && addMount(level, mob, mountKind) == null) {
			mob.discard();
			return null;
		}
		return mob;
	}

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		// Allowed at permission level 2, or for any player in creative mode.
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("cowboy")
				.requires(source -> source.hasPermission(2)
						|| source.getEntity() instanceof ServerPlayer player && player.isCreative());
		// Builds zombie and skeleton branches. Each has a bare literal that spawns without a
		// mount, a random mount, and three explicit mount literals.
		for (boolean skeleton : new boolean[] { false, true }) {
			LiteralArgumentBuilder<CommandSourceStack> kind = Commands.literal(skeleton ? "skeleton" : "zombie")
					.executes(context -> command(context.getSource(), skeleton, false, null));
			kind.then(Commands.literal("random")
					.executes(context -> command(context.getSource(), skeleton, true, null)));
			kind.then(Commands.literal("zombie_horse")
					.executes(context -> command(context.getSource(), skeleton, true, EntityType.ZOMBIE_HORSE)));
			kind.then(Commands.literal("skeleton_horse")
					.executes(context -> command(context.getSource(), skeleton, true, EntityType.SKELETON_HORSE)));
			kind.then(Commands.literal("cow")
					.executes(context -> command(context.getSource(), skeleton, true, EntityType.COW)));
			root.then(kind);
		}
		event.getDispatcher().register(Commands.literal("soldarel").then(root));
	}

	private static int command(CommandSourceStack source, boolean skeleton, boolean riding,
			@Nullable EntityType<? extends Mob> mount) {
		// The spawn point is 3 blocks ahead horizontally; an entity facing +X gives an offset of
		// (3, 0, 0). Sources without an entity use their own position.
		Vec3 offset = source.getEntity() == null ? Vec3.ZERO
				: source.getEntity().getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize().scale(3.0D);
		Mob mob = spawn(source.getLevel(), BlockPos.containing(source.getPosition().add(offset)),
				skeleton ? EntityType.SKELETON : EntityType.ZOMBIE, riding, mount);
		if (mob == null) {
			source.sendFailure(Component.translatable("commands.soldarel.cowboy.failed"));
			return 0;
		}
		// Broadcast is true, so the success message also reaches other operators; the command
		// returns 1 on success and 0 on failure.
		source.sendSuccess(() -> Component.translatable("commands.soldarel.cowboy.spawned",
				mob.getDisplayName()), true);
		return 1;
	}

	private CowboyMobs() {
	}
}
