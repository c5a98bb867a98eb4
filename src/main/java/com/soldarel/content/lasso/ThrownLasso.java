/*
 * A thrown lasso loop, launched by a player or by a mob holding a lasso stack. It flies, lands on
 * blocks, ropes a living entity or gathers dropped items, and is reeled or recalled back to
 * whoever threw it. Only the server runs the state machine held in the synced STATE byte; clients
 * run baseTick and read STATE and TARGET. A UUID handle ties the loop to its stack, so the stack
 * can be found again on return and damaged. LassoManager handles capture and binding, RingGame
 * handles item rules, and every teardown ends in finish, which unregisters and discards the
 * entity.
 */
package com.soldarel.content.lasso;

import com.soldarel.content.ringtoss.RingGame;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.registries.DeferredItem;

public final class ThrownLasso extends ThrowableItemProjectile {
	/**
	 * Stored in the synced STATE byte; readAdditionalSaveData clamps loaded values to
	 * FLYING..RETURNING, so any new state must stay inside that range or the clamp must change
	 * with it.
	 */
	public static final byte FLYING = 0, GROUNDED = 1, TETHERED = 2, REELING = 3, RETURNING = 4;
	/**
	 * age rises once per server tick in tick(), so a loop lasts at most 1200 ticks, one minute at
	 * the standard 20 ticks per second.
	 */
	public static final int LIFETIME_TICKS = 1200;
	/**
	 * Slack for a roped mob that does not attack the rope: captured at 5 blocks, it breaks free
	 * once it is more than 23 blocks from the thrower.
	 */
	public static final int FRIENDLY_EXTRA_LENGTH = 18;
	/**
	 * Scales item handling: reeling with items moves the loop .14 * 2.25 = .315 per tick, and
	 * items are pulled at up to .495 per tick, or 1.35 while returning.
	 */
	public static final double ITEM_REEL_MULTIPLIER = 2.25;
	private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.defineId(ThrownLasso.class, EntityDataSerializers.BYTE);
	/**
	 * Network id of the captured entity, or -1 when none, so clients can find it without the UUID.
	 */
	private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(ThrownLasso.class, EntityDataSerializers.INT);
	/**
	 * thrower is the player or mob UUID, handle is the token compared by matches(), and target is
	 * the captured entity's UUID or null.
	 */
	private UUID thrower, handle, target;
	/**
	 * Gathered item entity ids in insertion order; captureItems and loading both cap it at 16.
	 */
	private final Set<UUID> items = new LinkedHashSet<>();
	private int age;
	/**
	 * worked is set by any capture or gathered item and decides whether a return costs durability;
	 * returnCompleted stops a second completion; mobOwner routes ticks to tickMob.
	 */
	private boolean validPayload, returnCompleted, worked, mobOwner;
	/**
	 * Cached live stack from the thrower's inventory, checked by identity in sourceHandle and
	 * reset to EMPTY on load.
	 */
	private ItemStack source = ItemStack.EMPTY;
	/**
	 * The mob that currently holds this loop's StruggleGoal, so the goal is added once per mob
	 * rather than every tick.
	 */
	private Mob strugglingMob;
	private int struggleTicks;
	private double tetherLength;

	public ThrownLasso(EntityType<? extends ThrownLasso> type, Level level) {
		super(type, level);
	}

	/**
	 * The payload is a one-count copy while source keeps the live stack; a player throw takes its
	 * handle from ensureToken. The loop spawns 0.2 below the thrower's eye.
	 */
	public ThrownLasso(ServerLevel level, Player owner, ItemStack stack) {
		this(LassoContent.PROJECTILE.get(), level);
		setOwner(owner);
		thrower = owner.getUUID();
		handle = LassoManager.ensureToken(stack);
		source = stack;
		setItem(stack.copyWithCount(1));
		validPayload = LassoContent.isLasso(stack);
		setPos(owner.getX(), owner.getEyeY() - 0.2, owner.getZ());
	}

	/**
	 * Same as the player throw, except the handle comes from renewToken and mobOwner hands every
	 * tick to tickMob.
	 */
	public ThrownLasso(ServerLevel level, Mob owner, ItemStack stack) {
		this(LassoContent.PROJECTILE.get(), level);
		setOwner(owner);
		thrower = owner.getUUID();
		handle = LassoManager.renewToken(stack);
		source = stack;
		mobOwner = true;
		setItem(stack.copyWithCount(1));
		validPayload = LassoContent.isLasso(stack);
		setPos(owner.getX(), owner.getEyeY() - 0.2, owner.getZ());
	}

	@Override protected Item getDefaultItem() { return LassoContent.BLUE.get(); }
	@Override protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		// A fresh loop flies with no target.
		b.define(STATE, FLYING);
		b.define(TARGET, -1);
	}

	public byte state() { return entityData.get(STATE); }
	public int targetId() { return entityData.get(TARGET); }
	public @Nullable UUID throwerId() { return thrower; }
	/**
	 * Requires the same level, so a thrower in another dimension no longer owns the loop.
	 */
	public boolean belongsTo(Player p) { return thrower != null && thrower.equals(p.getUUID()) && p.level() == level(); }
	/**
	 * The stack must be a lasso of the payload's item type with an equal token; a null handle
	 * never matches.
	 */
	public boolean matches(ItemStack stack) { return LassoContent.isLasso(stack) && stack.is(getItem().getItem()) && handle != null && handle.equals(LassoManager.token(stack)); }
	/**
	 * Tries, in order: the cached source if that exact object is still in the main inventory or
	 * offhand, then the main hand, the offhand and the inventory. It uses identity (==) so a copy
	 * does not count, caches the hit, and returns EMPTY for anyone else.
	 */
	public ItemStack sourceHandle(Player p) {
		if (!belongsTo(p)) return ItemStack.EMPTY;
		if (matches(source) && (p.getInventory().items.stream().anyMatch(s -> s == source) || p.getInventory().offhand.stream().anyMatch(s -> s == source))) return source;
		if (matches(p.getMainHandItem())) return source = p.getMainHandItem();
		if (matches(p.getOffhandItem())) return source = p.getOffhandItem();
		for (ItemStack stack : p.getInventory().items) if (matches(stack)) return source = stack;
		return source = ItemStack.EMPTY;
	}
	/**
	 * Also keeps onGround equal to GROUNDED and sets hasImpulse so the change is sent.
	 */
	private void state(byte value) { entityData.set(STATE, value); setOnGround(value == GROUNDED); hasImpulse = true; }
	/**
	 * Accepts only an online, living, non-spectator player in this same level; a null result makes
	 * tick finish the loop.
	 */
	private @Nullable ServerPlayer owner(ServerLevel level) {
		ServerPlayer p = thrower == null ? null : level.getServer().getPlayerList().getPlayer(thrower);
		return p == null || p.level() != level || !p.isAlive() || p.isSpectator() ? null : p;
	}
	/**
	 * Resolved by UUID through the server level, so on clients this is always null.
	 */
	public @Nullable LivingEntity captured() { return target == null || !(level() instanceof ServerLevel s && s.getEntity(target) instanceof LivingEntity living) ? null : living; }

	/**
	 * Only true while LassoManager reports phase 1 and the entity's "soldarel:lasso" Loop UUID
	 * names this loop, so no loop acts on an entity that another loop holds.
	 */
	private boolean ownsTarget(LivingEntity living) {
		CompoundTag tag = living.getPersistentData().getCompound("soldarel:lasso");
		return LassoManager.phase(living) == 1 && tag.hasUUID("Loop") && getUUID().equals(tag.getUUID("Loop"));
	}

	/**
	 * Refused on clients, for other players, or when the thrower is dead or bound. RETURNING is
	 * left unchanged so a recall can't be interrupted, yet the call still reports success.
	 */
	public boolean startReeling(Player p) {
		if (level().isClientSide || !belongsTo(p) || !p.isAlive() || LassoManager.isBound(p)) return false;
		if (state() != RETURNING) state(REELING);
		return true;
	}

	public void stopReeling(Player p) {
		if (!level().isClientSide && belongsTo(p) && state() == REELING) {
			// Falls back to TETHERED if something is roped, otherwise to GROUNDED, and stops
			// drifting.
			state(target == null ? GROUNDED : TETHERED);
			setDeltaMovement(Vec3.ZERO);
		}
	}

	/**
	 * Lets go of any target, grabs items under the loop and switches to RETURNING for returnLoop
	 * to fly back; calls while already returning do nothing but return true.
	 */
	public boolean fastRecall(Player p) {
		if (level().isClientSide || !belongsTo(p)) return false;
		if (state() == RETURNING) return true;
		releaseTarget();
		captureItems((ServerLevel)level(), p);
		state(RETURNING);
		return true;
	}

	private void releaseTarget() {
		LivingEntity living = captured();
		// Struggle goals are removed before target is cleared; LassoManager.release runs only if
		// this loop still owns the entity.
		if (living instanceof Mob mob) clearStruggle(mob);
		strugglingMob = null;
		if (living != null && ownsTarget(living)) LassoManager.release(living);
		target = null;
		entityData.set(TARGET, -1);
	}

	/**
	 * For a captured entity that broke free; ignored unless it is this loop's current, owned
	 * target.
	 */
	public void escapeTarget(LivingEntity living) {
		if (level().isClientSide || !ownsTarget(living) || captured() != living) return;
		releaseTarget();
		state(RETURNING);
	}

	/**
	 * The single teardown path; clearing validPayload also makes any later tick finish at once.
	 */
	public void finish() {
		if (level().isClientSide) return;
		releaseTarget();
		items.clear();
		validPayload = false;
		LassoManager.unregister(this);
		discard();
	}

	/**
	 * returnCompleted is set before finish so re-entry from the deliver or bind paths exits early.
	 * The hand slots are compared by identity with the resolved stack before teardown.
	 */
	public void completeReturn(Player p) {
		if (level().isClientSide || isRemoved() || returnCompleted || !belongsTo(p)) return;
		returnCompleted = true;
		ItemStack stack = sourceHandle(p);
		boolean main = stack == p.getMainHandItem(), off = stack == p.getOffhandItem();
		finish();
		if (stack.isEmpty()) return;
		if (p.isUsingItem() && p.getUseItem() == stack) p.stopUsingItem();
		// Durability is spent only if the loop caught something; a break in a hand slot goes
		// through onEquippedItemBroken, otherwise a break sound plays at the player.
		if (worked) stack.hurtAndBreak(1, (ServerLevel)level(), p, broken -> {
			if (main || off) p.onEquippedItemBroken(broken, main ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
			else level().playSound(null, p.blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, .8f, 1f);
		});
		// The 20-tick cooldown covers every lasso item from creativeItems, not just the colour
		// thrown.
		for (DeferredItem<? extends Item> lasso : LassoContent.creativeItems()) p.getCooldowns().addCooldown(lasso.get(), 20);
		p.getInventory().setChanged();
	}

	@Override public void tick() {
		if (level().isClientSide) { baseTick(); return; }
		ServerLevel server = (ServerLevel)level();
		// Guards run in order, and each failure tears the loop down: an invalid or empty payload,
		// old age, then a missing owner, handle, registration or a bound thrower.
		if (!validPayload || getItem().isEmpty() || ++age > LIFETIME_TICKS) { finish(); return; }
		if (mobOwner) { tickMob(server); return; }
		ServerPlayer p = owner(server);
		if (p == null || !LassoManager.hasHandle(p, this) || !LassoManager.register(this, p) || LassoManager.isBound(p)) { finish(); return; }
		// If RingGame.loadedPath rejects the loop's box, the tick ends before baseTick, so the
		// loop stays put although age has already risen.
		if (!RingGame.loadedPath(server, getBoundingBox().inflate(.05))) return;
		baseTick();
		if (isRemoved()) return;
		// Finishes beyond 48 blocks (2304 squared) or once the loop falls 8 blocks below the build
		// floor.
		if (distanceToSqr(p) > 48 * 48 || getY() < server.getMinBuildHeight() - 8) { finish(); return; }
		if (state() == RETURNING) { returnLoop(server, p); return; }

		LivingEntity living = captured();
		// While roped, the loop rides at 45% of the entity's height and copies its motion. It
		// finishes if the entity is gone, dead, held by another loop, or LassoManager stops
		// allowing the capture.
		if (target != null) {
			if (living == null || !living.isAlive() || !ownsTarget(living) || !LassoManager.canMaintainCapture(p, living)) { finish(); return; }
			entityData.set(TARGET, living.getId());
			setPos(living.getX(), living.getY() + living.getBbHeight() * .45, living.getZ());
			setDeltaMovement(living.getDeltaMovement());
			// A mob that attacks the rope swings at it every 20 ticks and breaks free on a 1-in-8
			// roll, so it escapes after about 160 ticks on average.
			if (living instanceof Mob mob) {
				if (strugglingMob != mob) {
					clearStruggle(mob);
					mob.goalSelector.addGoal(0, new StruggleGoal(mob, this));
					strugglingMob = mob;
				}
				if (++struggleTicks % 20 == 0 && attacksRope(mob)) {
					mob.swing(InteractionHand.MAIN_HAND);
					level().playSound(null, mob.blockPosition(), SoundEvents.LEASH_KNOT_PLACE, SoundSource.NEUTRAL, .35f, .6f);
					if (mob.getRandom().nextInt(8) == 0) { fastRecall(p); return; }
				}
				if (!attacksRope(mob) && mob.distanceTo(p) > tetherLength + FRIENDLY_EXTRA_LENGTH) { fastRecall(p); return; }
			}
			// Reeling a roped entity needs the thrower still using the matching stack; otherwise
			// it stops.
			if (state() == REELING) {
				if (!p.isUsingItem() || !matches(p.getUseItem())) stopReeling(p);
				else pullLiving(p, living);
			}
			return;
		}

		// Empty reeling moves the loop 3.2 per tick; with items, .315. Within about 1.26 blocks
		// (1.6 squared) the items are delivered and the return completes.
		if (state() == REELING) {
			if (!p.isUsingItem() || !matches(p.getUseItem())) { stopReeling(p); return; }
			captureItems(server, p);
			moveLoopToward(server, p, items.isEmpty() ? 3.2 : .14 * ITEM_REEL_MULTIPLIER);
			pullItems(server, p, false);
			if (distanceToSqr(p) < 1.6) { deliver(server, p); completeReturn(p); }
			return;
		}
		if (state() == GROUNDED) {
			// Every 10 ticks the loop gathers items and starts falling again once the space 0.07
			// below it is free.
			if (tickCount % 10 == 0) {
				captureItems(server, p);
				if (server.noCollision(this, getBoundingBox().move(0, -.07, 0))) state(FLYING);
			}
			return;
		}
		fly(server, p);
	}

	/**
	 * Applies drag (.8 in water, .99 in air) and gravity of .04, then caps speed at 3 blocks per
	 * tick. A block clip sets the reach; the nearest capturable entity within that reach wins,
	 * ties included. Each hit is taken only when EventHooks.onProjectileImpact returns false.
	 */
	private void fly(ServerLevel server, LivingEntity p) {
		Vec3 velocity = getDeltaMovement().scale(isInWater() ? .8 : .99).add(0, -.04, 0);
		if (velocity.lengthSqr() > 9) velocity = velocity.normalize().scale(3);
		AABB swept = getBoundingBox().expandTowards(velocity).inflate(.05);
		if (!RingGame.loadedPath(server, swept)) { state(GROUNDED); setDeltaMovement(Vec3.ZERO); return; }
		Vec3 from = position().add(0, getBbHeight() * .5, 0), end = from.add(velocity);
		BlockHitResult block = server.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		Vec3 limit = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
		LivingEntity nearest = null; Vec3 hitPoint = null; double distance = from.distanceToSqr(limit);
		for (LivingEntity candidate : server.getEntitiesOfClass(LivingEntity.class, swept.inflate(.35), e -> LassoManager.canCapture(p, e))) {
			AABB box = candidate.getBoundingBox().inflate(.33, .08, .33);
			// A loop that starts inside an entity's padded box hits at its own position.
			Vec3 point = box.contains(from) ? from : box.clip(from, limit).orElse(null);
			if (point != null && from.distanceToSqr(point) <= distance) { nearest = candidate; hitPoint = point; distance = from.distanceToSqr(point); }
		}
		if (nearest != null && !EventHooks.onProjectileImpact(this, new EntityHitResult(nearest, hitPoint))) { capture(nearest); return; }
		if (block.getType() != HitResult.Type.MISS && !EventHooks.onProjectileImpact(this, block)) { onHitBlock(block); return; }
		Vec3 before = position(); setDeltaMovement(velocity); move(MoverType.SELF, velocity);
		// If the move fell short of velocity by more than 0.001, a collision stopped it, so the
		// loop lands.
		if (position().subtract(before).distanceToSqr(velocity) > 1.0E-6) { state(GROUNDED); setDeltaMovement(Vec3.ZERO); }
		updateRotation();
	}

	/**
	 * The owner is resolved as a mob or a player, and LassoManager.attach must accept. A mob
	 * thrower goes straight to REELING to pull at once; a player stays TETHERED until reeling.
	 */
	public boolean capture(LivingEntity living) {
		LivingEntity p = level() instanceof ServerLevel s ? (mobOwner ? mob(s) : owner(s)) : null;
		if (p == null || !LassoManager.attach(p, living, this)) return false;
		worked = true; target = living.getUUID(); tetherLength = living.distanceTo(p);
		struggleTicks = 0; entityData.set(TARGET, living.getId());
		state(mobOwner ? REELING : TETHERED); setDeltaMovement(Vec3.ZERO);
		setPos(living.getX(), living.getY() + living.getBbHeight() * .45, living.getZ());
		level().playSound(null, living.blockPosition(), SoundEvents.LEASH_KNOT_PLACE, SoundSource.PLAYERS, .6f, 1f);
		return true;
	}

	/**
	 * Enemies, neutral mobs, the MONSTER category or any mob with a target fight the rope instead
	 * of fleeing.
	 */
	public static boolean attacksRope(Mob mob) {
		return mob instanceof Enemy || mob instanceof NeutralMob || mob.getType().getCategory() == MobCategory.MONSTER || mob.getTarget() != null;
	}

	public static void clearStruggle(Mob mob) {
		// Copies the goal list first because removeGoal changes the set being walked.
		for (WrappedGoal wrapped : List.copyOf(mob.goalSelector.getAvailableGoals())) if (wrapped.getGoal() instanceof StruggleGoal) mob.goalSelector.removeGoal(wrapped.getGoal());
	}

	/**
	 * Priority-0 goal taking move, look and jump while this loop exists and owns the mob. A
	 * fighter stands and faces the loop; any other mob runs 4 blocks horizontally away from the
	 * thrower at speed 1.6 and jumps at walls.
	 */
	private static final class StruggleGoal extends Goal {
		private final Mob mob; private final ThrownLasso loop;
		StruggleGoal(Mob mob, ThrownLasso loop) { this.mob = mob; this.loop = loop; setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP)); }
		@Override public boolean canUse() { return !loop.isRemoved() && loop.ownsTarget(mob); }
		@Override public boolean requiresUpdateEveryTick() { return true; }
		@Override public void tick() {
			mob.getNavigation().stop();
			if (attacksRope(mob)) { mob.getLookControl().setLookAt(loop.getX(), loop.getY(), loop.getZ()); return; }
			ServerPlayer player = loop.owner((ServerLevel)mob.level());
			if (player == null) return;
			Vec3 away = mob.position().subtract(player.position()).multiply(1, 0, 1).normalize();
			// A mob straight above or below the player gives a near-zero vector, so it flees along
			// the player's look instead.
			if (away.lengthSqr() < .01) away = player.getLookAngle().multiply(1, 0, 1).normalize();
			Vec3 destination = mob.position().add(away.scale(4));
			// Holds still when RingGame.loadedPath rejects the box just ahead.
			if (!RingGame.loadedPath((ServerLevel)mob.level(), mob.getBoundingBox().expandTowards(away.scale(.6)))) { mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0); return; }
			mob.getLookControl().setLookAt(destination.x, mob.getEyeY(), destination.z);
			mob.getMoveControl().setWantedPosition(destination.x, mob.getY(), destination.z, 1.6);
			if (mob.horizontalCollision && mob.onGround()) mob.getJumpControl().jump();
		}
		@Override public void stop() { mob.getNavigation().stop(); mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0); }
	}

	@Override protected void onHitBlock(BlockHitResult hit) {
		Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
		// Offsets 0.07 from floors and ceilings but 0.45 from walls, keeping the box out of the
		// block.
		double offset = hit.getDirection().getAxis() == Direction.Axis.Y ? .07 : .45;
		setPos(hit.getLocation().add(normal.scale(offset))); state(GROUNDED); setDeltaMovement(Vec3.ZERO);
		level().playSound(null, blockPosition(), SoundEvents.BAMBOO_WOOD_HIT, SoundSource.PLAYERS, .35f, 1.3f);
	}

	/**
	 * Inside a zone around the anchor (the vehicle if riding) within 1.65 horizontal, 1.1 along
	 * the look and 1.3 vertical, it binds the entity and completes. Otherwise it pulls toward a
	 * point 0.9 to the side of the look.
	 */
	private void pullLiving(LivingEntity p, LivingEntity living) {
		Vec3 forward = p.getLookAngle().multiply(1, 0, 1).normalize();
		if (forward.lengthSqr() < .01) forward = new Vec3(0, 0, 1);
		Vec3 anchor = p.isPassenger() ? p.getVehicle().position() : p.position(), beside = new Vec3(forward.z, 0, -forward.x).scale(.9);
		Vec3 delta = anchor.add(beside).add(0, .15, 0).subtract(living.position()), relative = living.position().subtract(anchor);
		if (relative.horizontalDistance() < 1.65 && Math.abs(relative.dot(forward)) < 1.1 && Math.abs(relative.y) < 1.3) {
			if (LassoManager.bind(p, living, LassoContent.color(getItem()))) {
				if (p instanceof Player player) completeReturn(player); else if (p instanceof Mob mob) completeMobReturn(mob);
			}
			return;
		}
		AABB path = new AABB(p.getEyePosition(), living.getBoundingBox().getCenter()).inflate(.25);
		if (!LassoManager.loadedRopePath((ServerLevel)level(), path) || !p.hasLineOfSight(living)) return;
		// Mass is box volume clamped to .35..80. At 0.9 wide and 1.4 tall, volume 1.134 gives a
		// force of about .178 at strength 1, a speed cap near .45, and recoil on the thrower of
		// .027.
		double mass = Math.clamp(living.getBbWidth() * living.getBbWidth() * living.getBbHeight(), .35, 80), strength = pullMultiplier(p);
		double force = .19 * strength / Math.sqrt(mass); Vec3 direction = delta.normalize();
		impulse(living, direction.scale(force).add(0, living.onGround() ? .07 : 0, 0), Math.min(1.2, pullSpeed(living) * strength));
		impulse(p, direction.scale(-Math.min(.11, .025 * Math.sqrt(mass)) / strength), .38);
	}

	/**
	 * Three times for mobs that LassoMobGoal supports, 1.75 times with a cowboy hat; both together
	 * give 5.25.
	 */
	public static double pullMultiplier(LivingEntity owner) { return (LassoMobGoal.supports(owner) ? 3 : 1) * (owner.getItemBySlot(EquipmentSlot.HEAD).is(LassoContent.COWBOY_HAT.get()) ? 1.75 : 1); }
	/**
	 * A tiny entity at the .35 volume floor gets .48 / .59 = .81, clamped to .7.
	 */
	public static double pullSpeed(LivingEntity living) { double volume = living.getBbWidth() * living.getBbWidth() * living.getBbHeight(); return Math.clamp(.48 / Math.sqrt(Math.max(.35, volume)), .06, .7); }
	/**
	 * Caps only horizontal speed and keeps the vertical part. Server players also get a motion
	 * packet, because the client moves the player.
	 */
	private static void impulse(LivingEntity living, Vec3 force, double cap) {
		Vec3 next = living.getDeltaMovement().add(force);
		double speed = next.horizontalDistance();
		if (speed > cap) next = new Vec3(next.x * cap / speed, next.y, next.z * cap / speed);
		living.setDeltaMovement(next); living.hasImpulse = true;
		if (living instanceof ServerPlayer p) p.connection.send(new ClientboundSetEntityMotionPacket(p));
	}

	/**
	 * Takes item entities within .36 horizontally of the loop while fewer than 16 are held;
	 * RingGame.accepts gets a ring stack of the loop's colour, and the set ignores repeats.
	 */
	private void captureItems(ServerLevel level, Player p) {
		if (items.size() >= 16) return;
		ItemStack ring = new ItemStack(LassoContent.ring(LassoContent.color(getItem())));
		for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(.05, .25, .05), i -> i.isAlive() && !i.getItem().isEmpty() && i.position().subtract(position()).horizontalDistanceSqr() <= .36 * .36)) {
			if (items.size() >= 16) break;
			if (RingGame.accepts(p, ring, item)) { items.add(item.getUUID()); worked = true; }
		}
	}

	private void pullItems(ServerLevel level, Player p, boolean returning) {
		ItemStack ring = new ItemStack(LassoContent.ring(LassoContent.color(getItem())));
		for (Iterator<UUID> iterator = items.iterator(); iterator.hasNext(); ) {
			Entity e = level.getEntity(iterator.next());
			// Drops ids whose entity is gone, no longer accepted, or over 16 blocks away (256
			// squared).
			if (!(e instanceof ItemEntity item) || !RingGame.accepts(p, ring, item) || distanceToSqr(item) > 256) { iterator.remove(); continue; }
			Vec3 delta = position().add(0, .13, 0).subtract(item.position());
			double cap = (returning ? .6 : .22) * ITEM_REEL_MULTIPLIER;
			if (RingGame.loadedPath(level, item.getBoundingBox().expandTowards(delta.normalize().scale(cap)))) {
				item.setDeltaMovement(delta.normalize().scale(Math.min(cap, delta.length())).add(0, .04, 0));
				item.hasImpulse = true;
			}
		}
	}

	/**
	 * Only items within 2.5 blocks of the player are inserted; the entity changes only if
	 * something moved, and farther items stay behind.
	 */
	private void deliver(ServerLevel level, Player p) {
		for (UUID id : items) if (level.getEntity(id) instanceof ItemEntity item && item.distanceToSqr(p) < 2.5 * 2.5) {
			ItemStack remainder = item.getItem().copy(); int moved = RingGame.insert(p, remainder);
			if (moved > 0) { if (remainder.isEmpty()) item.discard(); else item.setItem(remainder); }
		}
	}

	private void moveLoopToward(ServerLevel level, Player p, double speed) {
		// Steps min(speed, distance), so the loop never overshoots the point 0.2 above the
		// thrower's feet.
		Vec3 delta = p.position().add(0, .2, 0).subtract(position()), velocity = delta.normalize().scale(Math.min(speed, delta.length()));
		if (!RingGame.loadedPath(level, getBoundingBox().expandTowards(velocity))) return;
		setDeltaMovement(velocity); move(MoverType.SELF, velocity); hasImpulse = true;
	}

	private void returnLoop(ServerLevel level, Player p) {
		Vec3 delta = p.position().add(0, .7, 0).subtract(position());
		// Sets position directly, so a return passes through blocks: 4 per tick when empty, .9
		// with items, done within 1 block.
		double speed = items.isEmpty() ? 4 : .9;
		if (!RingGame.loadedPath(level, getBoundingBox().expandTowards(delta.normalize().scale(speed)))) return;
		setDeltaMovement(delta.normalize().scale(Math.min(speed, delta.length()))); setPos(position().add(getDeltaMovement()));
		pullItems(level, p, true);
		if (delta.lengthSqr() < 1) { deliver(level, p); completeReturn(p); }
	}

	@Override public boolean isPickable() { return false; }

	/**
	 * The thrower must be a living, unbound mob that LassoMobGoal supports.
	 */
	private @Nullable Mob mob(ServerLevel level) { return thrower != null && level.getEntity(thrower) instanceof Mob m && m.isAlive() && !LassoManager.isBound(m) && LassoMobGoal.supports(m) ? m : null; }
	/**
	 * Prefers the main hand; other mobs and player-thrown loops get EMPTY.
	 */
	public ItemStack mobHandle(Mob m) {
		if (!mobOwner || !m.getUUID().equals(thrower)) return ItemStack.EMPTY;
		if (matches(m.getMainHandItem())) return m.getMainHandItem();
		return matches(m.getOffhandItem()) ? m.getOffhandItem() : ItemStack.EMPTY;
	}

	/**
	 * Range is 32 blocks. A lost target is released and the loop returns rather than finishing,
	 * and without a target the loop returns once age passes 35 or it lands.
	 */
	private void tickMob(ServerLevel level) {
		Mob m = mob(level);
		if (m == null || mobHandle(m).isEmpty()) { finish(); return; }
		if (!RingGame.loadedPath(level, getBoundingBox().inflate(.05))) return;
		baseTick();
		if (isRemoved()) return;
		if (distanceToSqr(m) > 32 * 32 || getY() < level.getMinBuildHeight() - 8) { finish(); return; }
		if (state() == RETURNING) {
			Vec3 delta = m.position().add(0, .7, 0).subtract(position()), velocity = delta.normalize().scale(Math.min(4, delta.length()));
			if (!RingGame.loadedPath(level, getBoundingBox().expandTowards(velocity))) return;
			setDeltaMovement(velocity); setPos(position().add(velocity));
			// The return statement runs every tick, whether or not the loop is close enough to
			// complete.
			if (delta.lengthSqr() < 1) completeMobReturn(m); return;
		}

		LivingEntity living = captured();
		if (target != null) {
			if (living == null || !living.isAlive() || !ownsTarget(living) || !LassoManager.canMaintainCapture(m, living)) { releaseTarget(); state(RETURNING); return; }
			entityData.set(TARGET, living.getId());
			setPos(living.getX(), living.getY() + living.getBbHeight() * .45, living.getZ()); setDeltaMovement(living.getDeltaMovement());
			pullLiving(m, living); return;
		}
		if (age > 35 || state() == GROUNDED) { state(RETURNING); return; }
		fly(level, m);
	}

	private void completeMobReturn(Mob m) {
		if (isRemoved() || returnCompleted) return;
		returnCompleted = true;
		// The slot is read before finish; an empty stack costs no durability.
		ItemStack stack = mobHandle(m); EquipmentSlot slot = stack == m.getMainHandItem() ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
		finish();
		if (worked && !stack.isEmpty()) stack.hurtAndBreak(1, m, slot);
	}

	@Override public boolean fireImmune() { return true; }
	@Override public boolean canUsePortal(boolean passenger) { return false; }

	@Override public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		if (thrower != null) tag.putUUID("LassoThrower", thrower);
		if (handle != null) tag.putUUID("LassoHandle", handle);
		tag.putInt("LassoAge", age); tag.putByte("LassoState", state()); tag.putBoolean("Worked", worked); tag.putBoolean("MobOwner", mobOwner);
		tag.putDouble("TetherLength", tetherLength); tag.putInt("StruggleTicks", struggleTicks);
		if (target != null) tag.putUUID("LassoTarget", target);
		ListTag saved = new ListTag();
		for (UUID id : items) saved.add(NbtUtils.createUUID(id));
		tag.put("LassoItems", saved);
	}

	/**
	 * The payload must match the saved handle again, or the item is emptied and the next tick
	 * finishes the loop. The source stack is not saved; sourceHandle finds it again.
	 */
	@Override public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		thrower = tag.hasUUID("LassoThrower") ? tag.getUUID("LassoThrower") : null;
		handle = tag.hasUUID("LassoHandle") ? tag.getUUID("LassoHandle") : null;
		ItemStack saved = tag.contains("Item", Tag.TAG_COMPOUND) ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY;
		validPayload = LassoContent.isLasso(saved) && thrower != null && handle != null && handle.equals(LassoManager.token(saved));
		setItem(validPayload ? saved.copyWithCount(1) : ItemStack.EMPTY);
		// Clamps the loaded age and state, and state() also resets onGround.
		age = Mth.clamp(tag.getInt("LassoAge"), 0, LIFETIME_TICKS); state((byte)Mth.clamp(tag.getByte("LassoState"), FLYING, RETURNING));
		target = tag.hasUUID("LassoTarget") ? tag.getUUID("LassoTarget") : null;
		items.clear(); for (Tag entry : tag.getList("LassoItems", Tag.TAG_INT_ARRAY)) {
			if (items.size() >= 16) break;
			// Only four-int UUID arrays are kept, at most 16.
			if (entry instanceof IntArrayTag array && array.getAsIntArray().length == 4) items.add(NbtUtils.loadUUID(entry));
		}
		// A saved target or items imply the loop caught something even without the flag.
		worked = tag.getBoolean("Worked") || target != null || !items.isEmpty();
		mobOwner = tag.getBoolean("MobOwner"); source = ItemStack.EMPTY; returnCompleted = false;
		// A tether length that is not finite becomes 0; any other value is clamped to 0..48.
		double length = tag.getDouble("TetherLength"); tetherLength = Double.isFinite(length) ? Math.clamp(length, 0, 48) : 0;
		struggleTicks = Math.clamp(tag.getInt("StruggleTicks"), 0, LIFETIME_TICKS);
	}

}
