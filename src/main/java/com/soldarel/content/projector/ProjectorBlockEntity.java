/*
 * Server-side logic for a projector block that holds one inscribed rune and up to two upgrade
 * items, and while powered counts up a cast timer and then spawns the mob stored in the rune next
 * to the block. Each projection's UUID is registered with a ProjectorLedger under this device's
 * UUID. Each tick consults the ledger to decide whether the last projection still counts. Losing
 * power or destroying the block calls revoke, which completes the ledger entry and despawns the
 * entity. State changes go through sync so clients receive the update tag, while the full state,
 * including retry and signal flags, is written to disk.
 */
package com.soldarel.content.projector;

import com.soldarel.ItemAvailability;
import com.soldarel.content.lasso.LassoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ProjectorBlockEntity extends BlockEntity {
	public static final int CAST_TICKS = 100;
	/**
	 * RECIPE_RETRY_TICKS is the pause after a failed spawn before casting resumes; MAX_SUPPORTS
	 * caps the upgrade list.
	 */
	private static final int RECIPE_RETRY_TICKS = 40, MAX_SUPPORTS = 2;
	/**
	 * device keys this projector in the ledger and is restored from saves; active is the UUID of
	 * the current projection, or null when there is none.
	 */
	private UUID device = UUID.randomUUID(), active;
	private ItemStack rune = ItemStack.EMPTY;
	/**
	 * Preview tag built from the rune; BossSoul reads it for the cast duration and particle type,
	 * and it is sent to clients.
	 */
	private CompoundTag visual = new CompoundTag();
	/**
	 * casting counts ticks of the cast in progress; retry counts down after a failed spawn.
	 */
	private int casting, retry;
	/**
	 * signalSeen is the last observed POWERED value; signalArmed is set on a rising edge and
	 * cleared after a successful spawn, so one pulse gives one projection unless the loop upgrade
	 * is installed.
	 */
	private boolean signalSeen, signalArmed;
	private final List<ItemStack> upgrades = new ArrayList<>(MAX_SUPPORTS);
	/**
	 * Loose upgrade items queued during loading and dropped above the block on the next server
	 * tick.
	 */
	private final List<ItemStack> pendingReturns = new ArrayList<>();

	public ProjectorBlockEntity(BlockPos position, BlockState state) {
		super(ProjectorContent.ENTITY.get(), position, state);
	}

	public UUID deviceId() {
		return device;
	}

	public UUID activeId() {
		return active;
	}

	public boolean active() {
		return active != null;
	}

	public int castingTicks() {
		return casting;
	}
	public int castDuration() {
		// castDuration falls back to CAST_TICKS through BossSoul; loadAdditional clamps casting
		// below this value.
		return BossSoul.castTicks(visual, CAST_TICKS);
	}

	public ItemStack rune() {
		return rune.copy();
	}

	public CompoundTag preview() {
		return visual.copy();
	}

	public int maxUpgrades() {
		return MAX_SUPPORTS;
	}

	public List<ItemStack> upgrades() {
		return upgrades.stream().map(ItemStack::copy).toList();
	}

	/**
	 * Folds the installed upgrades into one ProjectionOptions, defaulting to scale 100 and
	 * temporary 0; SELF adds nothing, and a later stack would overwrite temporary or scale.
	 */
	public ProjectionOptions options() {
		boolean realistic = false, exhibit = false, complete = false, loop = false;
		int temporary = 0, scale = 100;
		for (ItemStack stack : upgrades) {
			if (stack.getItem() instanceof ProjectorUpgradeItem upgrade) {
				switch (upgrade.kind()) {
					case REALISTIC -> realistic = true;
					case EXHIBIT -> exhibit = true;
					case COMPLETE -> complete = true;
					case TEMPORARY -> temporary = upgrade.lifetimeTicks(stack);
					case SCALE -> scale = upgrade.scalePercent(stack);
					case LOOP -> loop = true;
					case SELF -> {
					}
				}
			}
		}
		return new ProjectionOptions(realistic, exhibit, temporary, complete, scale, loop);
	}

	/**
	 * Returns how many items were taken, 0 or 1. It rejects client calls, non-upgrade or
	 * unobtainable items, SELF, an item already installed, and a full list; the caller must shrink
	 * its own stack.
	 */
	public int installUpgrade(ItemStack stack) {
		if (level == null || level.isClientSide || stack.isEmpty() || !(stack.getItem() instanceof ProjectorUpgradeItem upgrade) || !ItemAvailability.canObtain(stack.getItem())) {
			return 0;
		}
		if (upgrade.kind() == ProjectorUpgradeItem.Kind.SELF) {
			return 0;
		}
		for (ItemStack installed : upgrades) {
			if (installed.is(stack.getItem())) return 0;
		}
		if (upgrades.size() >= maxUpgrades()) {
			return 0;
		}
		upgrades.add(stack.copyWithCount(1));
		sync();
		upgradeSound();
		return 1;
	}

	/**
	 * Scans from the end, so a null kind removes the most recently added upgrade; the cast relies
	 * on install and load only admitting ProjectorUpgradeItem stacks.
	 */
	public ItemStack removeUpgrade(ProjectorUpgradeItem.Kind kind) {
		if (level == null || level.isClientSide) {
			return ItemStack.EMPTY;
		}
		for (int i = upgrades.size() - 1; i >= 0; i--) {
			if (kind == null || ((ProjectorUpgradeItem)upgrades.get(i).getItem()).kind() == kind) {
				ItemStack result = upgrades.remove(i);
				sync();
				upgradeSound();
				return result;
			}
		}
		return ItemStack.EMPTY;
	}

	private void upgradeSound() {
		level.playSound(null, worldPosition, SoundEvents.SMITHING_TABLE_USE, SoundSource.BLOCKS, 0.5F, 1.4F);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		if (level != null && !level.isClientSide) {
			level.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
		}
	}

	/**
	 * Marks the data dirty and, on the server, sends a block update so clients receive
	 * getUpdateTag through getUpdatePacket.
	 */
	private void sync() {
		setChanged();
		if (level != null && !level.isClientSide) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	/**
	 * Only fills an empty slot, and only with a filled rune whose entity data is non-empty; retry
	 * is reset so a new rune is not held back by an earlier failure.
	 */
	public boolean setRune(ItemStack stack) {
		if (level == null || level.isClientSide || !rune.isEmpty() || !RuneData.isFilled(stack) || RuneData.entityData(stack).isEmpty() || !ItemAvailability.canObtain(ProjectorContent.RUNE.get())) {
			return false;
		}
		rune = stack.copyWithCount(1);
		visual = RuneData.preview(rune);
		retry = 0;
		sync();
		level.playSound(null, worldPosition, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 0.45F, 1.3F);
		return true;
	}

	/**
	 * Hands back the held stack itself and clears the preview and casting count; retry is left as
	 * it was.
	 */
	public ItemStack removeRune() {
		if (level == null || level.isClientSide || rune.isEmpty()) {
			return ItemStack.EMPTY;
		}
		ItemStack result = rune;
		rune = ItemStack.EMPTY;
		visual = new CompoundTag();
		casting = 0;
		sync();
		level.playSound(null, worldPosition, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 0.6F, 1F);
		return result;
	}

	public static void tick(Level level, BlockPos position, BlockState state, ProjectorBlockEntity entity) {
		entity.serverTick();
	}

	/**
	 * Writes the block state only when LIT actually changes, which avoids a block update every
	 * tick.
	 */
	private void lit(boolean lit) {
		if (getBlockState().getValue(ProjectorBlock.LIT) != lit) {
			level.setBlock(worldPosition, getBlockState().setValue(ProjectorBlock.LIT, lit), Block.UPDATE_ALL);
		}
	}

	/**
	 * Order matters: drop queued returns, track the signal edge, shut down when unpowered, wait on
	 * a live projection, then check readiness, cooldown and retry before advancing the cast and
	 * finally spawning.
	 */
	private void serverTick() {
		if (!(level instanceof ServerLevel server)) return;
		if (!pendingReturns.isEmpty()) {
			for (ItemStack stack : pendingReturns) Containers.dropItemStack(server, worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5, stack);
			pendingReturns.clear(); setChanged();
		}
		ProjectorLedger ledger = ProjectorLedger.get(server);
		boolean powered = getBlockState().getValue(ProjectorBlock.POWERED);
		if (powered != signalSeen) {
			signalSeen = powered;
			// A rising edge arms only if the ledger holds no live projection for this device, and
			// a falling edge always disarms.
			signalArmed = powered && (active == null || !ledger.isActive(device, active));
			sync();
		}
		if (!powered) {
			revoke(server);
			if (casting != 0) {
				casting = 0;
				sync();
			}
			lit(false);
			return;
		}
		// A projection dropped from the ledger is forgotten; one whose entity is found dead is
		// completed, so that casting can start again.
		if (active != null) {
			if (!ledger.isActive(device, active)) {
				active = null;
				sync();
			} else {
				Entity entity = server.getEntity(active);
				// An unloaded projection still counts as alive.
				if (!(entity instanceof LivingEntity living) || living.isAlive()) {
					lit(true);
					return;
				}
				ledger.complete(device, active);
				active = null;
				sync();
			}
		}

		// The loop upgrade bypasses arming; with the COMPLETE upgrade the rune must also carry
		// complete data.
		boolean ready = (signalArmed || options().looping()) && !rune.isEmpty() && ItemAvailability.canObtain(ProjectorContent.ITEM.get()) && (!options().complete() || RuneData.hasComplete(rune));
		if (!ready) {
			if (casting != 0) {
				casting = 0;
				sync();
			}
			lit(false);
			return;
		}
		// The rune's own cooldown pauses casting and resets any progress.
		if (RuneData.remainingCooldown(rune, server.getGameTime()) > 0) {
			if (casting != 0) {
				casting = 0;
				sync();
			}
			lit(false);
			return;
		}
		// A failed spawn sets retry to 40, so the next 40 ticks only count down and casting stays
		// at 0.
		if (retry > 0) {
			retry--;
			lit(false);
			return;
		}
		lit(true);
		casting++;
		setChanged();
		// Sound plays on the first tick; with the default 100-tick duration, clients get the
		// casting count at ticks 5, 10 and so on up to 100.
		if (casting == 1) {
			sync();
			server.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.55F, 1.5F);
		}
		if (casting % 5 == 0) {
			sync();
			server.sendParticles(BossSoul.isBoss(visual) ? BossSoul.dust() : ParticleTypes.SOUL,
					worldPosition.getX() + 0.5, worldPosition.getY() + 1.15, worldPosition.getZ() + 0.5,
					3, 0.22, 0.1, 0.22, 0.025);
		}
		if (casting < castDuration()) {
			return;
		}

		casting = 0;
		// On failure the retry pause begins; on success arming is cleared, so only the loop
		// upgrade can start another cast without a new pulse.
		if (!spawn(server)) {
			retry = RECIPE_RETRY_TICKS;
			lit(false);
		} else {
			signalArmed = false;
		}
		sync();
	}

	/**
	 * Builds a Mob from the rune's entity data and rejects multipart mobs, non-finite or
	 * non-positive max health, boxes over 16 by 32 by 16, boxes outside the world border, a failed
	 * rope-path check, or any collision; every rejection discards the entity.
	 */
	private boolean spawn(ServerLevel server) {
		ProjectionOptions options = options();
		CompoundTag data = RuneData.entityData(rune, options.complete());
		if (data.isEmpty()) {
			return false;
		}
		Entity loaded;
		try {
			// Exceptions thrown while loading the data count as a failed spawn, not a crash.
			loaded = EntityType.loadEntityRecursive(data, server, entity -> entity);
		} catch (RuntimeException ignored) {
			return false;
		}
		if (!(loaded instanceof Mob mob) || mob.isMultipartEntity()) {
			if (loaded != null) loaded.discard();
			return false;
		}
		if (!Float.isFinite(mob.getMaxHealth()) || mob.getMaxHealth() <= 0) {
			mob.discard();
			return false;
		}

		// A fresh UUID keeps repeated casts of one rune from clashing with the UUID stored in its
		// data.
		mob.setUUID(UUID.randomUUID());
		mob.moveTo(worldPosition.getX() + 0.5, worldPosition.getY() + 1.05, worldPosition.getZ() + 0.5, 0F, 0F);
		mob.setDeltaMovement(Vec3.ZERO);
		mob.setHealth(mob.getMaxHealth());
		mob.setPersistenceRequired();
		mob.setCanPickUpLoot(false);
		ProjectionEvents.applyScale(mob, options.scalePercent());

		AABB box = mob.getBoundingBox();
		if (box.getXsize() > 16.0 || box.getYsize() > 32.0 || box.getZsize() > 16.0
				|| !server.getWorldBorder().isWithinBounds(box)
				|| !LassoManager.loadedRopePath(server, box.inflate(0.1))
				|| !server.noCollision(mob)) {
			mob.discard();
			return false;
		}
		ProjectionEvents.mark(mob, server, worldPosition, device, options);
		UUID identity = mob.getUUID();
		ProjectorLedger ledger = ProjectorLedger.get(server);
		// The ledger entry and active are set before addFreshEntity and rolled back if the level
		// refuses the entity.
		ledger.register(device, identity);
		active = identity;
		setChanged();
		if (!server.addFreshEntity(mob)) {
			ledger.complete(device, identity);
			active = null;
			mob.discard();
			return false;
		}
		// The rune's cooldown starts only once the mob is really in the world.
		RuneData.startCooldown(rune, server.getGameTime());
		ProjectionPayloads.send(mob);
		server.playSound(null, worldPosition, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.7F, 1.5F);
		return true;
	}

	/**
	 * Drops the rune, upgrades and queued returns at the block centre, then revokes the projection
	 * and clears cast state.
	 */
	public void destroy() {
		if (!(level instanceof ServerLevel server)) return;
		ItemStack dropped = removeRune();
		if (!dropped.isEmpty()) Containers.dropItemStack(server, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, dropped);
		for (ItemStack stack : upgrades) Containers.dropItemStack(server, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, stack);
		for (ItemStack stack : pendingReturns) Containers.dropItemStack(server, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, stack);
		pendingReturns.clear();
		upgrades.clear();
		revoke(server);
		casting = 0;
		signalArmed = false;
		setChanged();
	}

	/**
	 * Reads the projection from the ledger rather than the active field, so a projection the
	 * ledger still tracks is ended even when active is null; it searches every level and stops at
	 * the first match.
	 */
	private void revoke(ServerLevel server) {
		ProjectorLedger ledger = ProjectorLedger.get(server);
		UUID previous = ledger.active(device);
		if (previous != null) {
			ledger.complete(device, previous);
			for (ServerLevel world : server.getServer().getAllLevels()) {
				Entity entity = world.getEntity(previous);
				if (entity != null) {
					ProjectionEvents.despawn(entity);
					break;
				}
			}
		}
		if (active != null) {
			active = null;
			sync();
		}
	}

	/**
	 * Preview is not saved; loadAdditional rebuilds it from the rune.
	 */
	@Override
	protected void saveAdditional(CompoundTag output, HolderLookup.Provider registries) {
		super.saveAdditional(output, registries);
		output.putUUID("Device", device);
		if (active != null) output.putUUID("Active", active);
		if (!rune.isEmpty()) output.put("Rune", rune.save(registries));
		output.putInt("Casting", casting);
		output.putInt("Retry", retry);
		output.putBoolean("SignalSeen", signalSeen);
		output.putBoolean("SignalArmed", signalArmed);
		saveUpgrades(output, registries);
		ListTag returns = new ListTag();
		for (ItemStack stack : pendingReturns) returns.add(stack.save(registries));
		output.put("UpgradeReturns", returns);
	}

	@Override
	protected void loadAdditional(CompoundTag input, HolderLookup.Provider registries) {
		super.loadAdditional(input, registries);
		if (input.hasUUID("Device")) device = input.getUUID("Device");
		active = input.hasUUID("Active") ? input.getUUID("Active") : null;
		rune = input.contains("Rune", Tag.TAG_COMPOUND) ? ItemStack.parseOptional(registries, input.getCompound("Rune")) : ItemStack.EMPTY;
		if (!RuneData.isFilled(rune)) rune = ItemStack.EMPTY;
		// The Preview tag comes with client updates; on disk loads it is rebuilt from the rune.
		visual = input.contains("Preview", Tag.TAG_COMPOUND) ? input.getCompound("Preview").copy() : RuneData.preview(rune);
		// casting is clamped using the duration from the visual set just above; retry is clamped
		// to 0 through 40.
		casting = Math.clamp(input.getInt("Casting"), 0, castDuration() - 1);
		retry = Math.clamp(input.getInt("Retry"), 0, RECIPE_RETRY_TICKS);
		// Older data without these flags takes the current POWERED value and arms only when there
		// is no active projection.
		signalSeen = input.contains("SignalSeen") ? input.getBoolean("SignalSeen") : getBlockState().getValue(ProjectorBlock.POWERED);
		signalArmed = input.contains("SignalArmed") ? input.getBoolean("SignalArmed") : active == null;
		upgrades.clear();
		pendingReturns.clear();
		ListTag returns = input.getList("UpgradeReturns", Tag.TAG_COMPOUND);
		// Only temporary upgrade items are requeued, one each, and at most 11 of them.
		for (int i = 0; i < returns.size() && pendingReturns.size() < 11; i++) {
			ItemStack stack = ItemStack.parseOptional(registries, returns.getCompound(i));
			if (stack.is(ProjectorContent.TEMPORARY.get())) pendingReturns.add(stack.copyWithCount(1));
		}
		ListTag saved = input.getList("Upgrades", Tag.TAG_COMPOUND);
		for (int i = 0; i < saved.size() && upgrades.size() < maxUpgrades(); i++) {
			ItemStack stack = ItemStack.parseOptional(registries, saved.getCompound(i));
			// Skips non-upgrades, SELF and duplicates, and ignores any entries once two upgrades
			// are kept.
			if (!(stack.getItem() instanceof ProjectorUpgradeItem upgrade) || upgrade.kind() == ProjectorUpgradeItem.Kind.SELF || upgrades.stream().anyMatch(existing -> existing.is(stack.getItem()))) continue;
			// A stacked temporary upgrade without a setting becomes one upgrade set to the stack count; the rest are returned.
			if (upgrade.kind() == ProjectorUpgradeItem.Kind.TEMPORARY && !upgrade.hasSetting(stack) && stack.getCount() > 1) {
				// For example, a stack of 5 becomes one upgrade set to 5 plus 4 queued copies;
				// counts above 12 become 12, and the queue still stops at 11.
				int duration = Math.clamp(stack.getCount(), 1, 12);
				upgrade.setting(stack, duration);
				for (int duplicate = 1; duplicate < duration && pendingReturns.size() < 11; duplicate++) pendingReturns.add(stack.copyWithCount(1));
			}
			stack.setCount(1);
			upgrades.add(stack);
		}
	}

	/**
	 * Client tag: the rune goes out as RuneData.visualItem, and retry, signal flags and pending
	 * returns are left out.
	 */
	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag output = new CompoundTag();
		output.putUUID("Device", device);
		if (active != null) output.putUUID("Active", active);
		if (!rune.isEmpty()) output.put("Rune", RuneData.visualItem(rune).save(registries));
		output.put("Preview", visual.copy());
		output.putInt("Casting", casting);
		saveUpgrades(output, registries);
		return output;
	}
	private void saveUpgrades(CompoundTag output, HolderLookup.Provider registries) {
		ListTag saved = new ListTag();
		for (ItemStack stack : upgrades) saved.add(stack.save(registries));
		output.put("Upgrades", saved);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
