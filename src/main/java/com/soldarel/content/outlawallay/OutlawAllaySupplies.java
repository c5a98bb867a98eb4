/*
 * Locates and takes items near the allay for callers such as the mining code. find() first checks
 * entities and dropped items within 32 blocks, nearest first. It then checks block-entity
 * containers in the 5x5 chunks around the allay, whose positions are queued a few chunks per call
 * and checked in batches, so a container may only turn up after several calls. The result is a
 * Source naming an entity, a block or a worn slot. take() later re-checks that source and extracts
 * up to a limit once the allay is within 2.5 blocks.
 */
package com.soldarel.content.outlawallay;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

// ════════════════════════════════════════════════════════════════════
// Supply search: nearby entities first (sorted by distance, capped),
// then block-entity containers in the surrounding 5x5 chunks, queued
// a few chunks per call and checked in bounded batches across calls.
// ════════════════════════════════════════════════════════════════════
final class OutlawAllaySupplies {
	/**
	 * find() sets exactly one of entity and block; equipment is set only for items worn by a
	 * living entity. position() gives null for a missing or dead entity, and otherwise the
	 * entity's mid-height.
	 */
	record Source(UUID entity, BlockPos block, EquipmentSlot equipment) {
		Vec3 position(ServerLevel level) {
			if (this.block != null) return Vec3.atCenterOf(this.block);
			Entity e = level.getEntity(this.entity);
			return e == null || !e.isAlive() ? null : e.position().add(0.0d, e.getBbHeight() * 0.5d, 0.0d);
		}
	}

	/**
	 * Steps through the 25 chunks of the 5x5 area, four per call, wrapping by modulo.
	 */
	private int chunkCursor;

	/**
	 * Container positions waiting to be checked; filling stops at 256.
	 */
	private final ArrayDeque<BlockPos> pending = new ArrayDeque<>();

	/**
	 * Where queuing started; moving more than 16 blocks from it empties the queue and restarts the
	 * chunk cycle.
	 */
	private BlockPos scanCentre;
	Source find(OutlawAllay allay, Predicate<ItemStack> wanted, boolean equipment) {
		return this.find(allay, wanted, equipment, false);
	}

	/**
	 * returnedTools admits dropped items whose return mark is still in the future; equipment
	 * admits items in worn slots.
	 */
	Source find(OutlawAllay allay, Predicate<ItemStack> wanted, boolean equipment, boolean returnedTools) {
		ServerLevel level = (ServerLevel) allay.level();
		List<Entity> nearby = level.getEntities(allay, allay.getBoundingBox().inflate(32.0d), other ->
				other.isAlive() && other.distanceToSqr(allay) <= 1024.0d);
		nearby.sort(Comparator.comparingDouble(allay::distanceToSqr));
		int visited = 0;
		for (Entity e : nearby) {
			// Only the 128 nearest entities are examined.
			if (++visited > 128) break;
			// Other outlaw allays, spectators, creative players and the player given by
			// collectingPlayer() are not sources.
			if (e instanceof OutlawAllay || e.isSpectator() || e instanceof Player p && (p.isCreative()
					|| p.getUUID().equals(allay.collectingPlayer()))) continue;
			if (e instanceof ItemEntity item) {
				if (!returnedTools && item.getPersistentData().getLong("soldarel:outlaw_return_until") > level.getGameTime()) continue;
				if (wanted.test(item.getItem())) return new Source(e.getUUID(), null, null);
				continue;
			}
			if (!(e instanceof LivingEntity living)) continue;
			if (equipment) for (EquipmentSlot slot : EquipmentSlot.values()) if (wanted.test(living.getItemBySlot(slot))) {
				return new Source(e.getUUID(), null, slot);
			}
			IItemHandler handler = e.getCapability(Capabilities.ItemHandler.ENTITY);
			if (OutlawAllaySupplies.has(handler, wanted)) return new Source(e.getUUID(), null, null);
		}

		BlockPos centre = allay.blockPosition();
		if (this.scanCentre == null || this.scanCentre.distSqr(centre) > 256.0d) {
			this.scanCentre = centre;
			this.pending.clear();
			this.chunkCursor = 0;
		}
		for (int n = 0; n < 4; n++) {
			int i = this.chunkCursor++ % 25;
			int cx = (centre.getX() >> 4) + i % 5 - 2;
			int cz = (centre.getZ() >> 4) + i / 5 - 2;
			LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
			if (chunk == null) continue;
			for (BlockEntity be : chunk.getBlockEntities().values()) {
				if (this.pending.size() >= 256) break;
				// Block entities farther than 32 blocks are not queued.
				if (be.getBlockPos().distToCenterSqr(allay.position()) <= 1024.0d)
					this.pending.add(be.getBlockPos().immutable());
			}
		}
		for (int n = 0; n < 64 && !this.pending.isEmpty(); n++) {
			BlockPos pos = this.pending.removeFirst();
			// Entries are checked again because the allay may have moved since they were queued,
			// and the container's neighbouring chunks must be loaded.
			if (pos.distToCenterSqr(allay.position()) > 1024.0d || !OutlawAllaySupplies.residentContainer(level, pos))
				continue;
			if (OutlawAllaySupplies.has(level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null), wanted))
				return new Source(null, pos, null);
		}
		return null;
	}

	/**
	 * A slot counts only if a simulated extraction of one item succeeds, so slots that refuse
	 * extraction are passed over; only the first 128 slots are checked.
	 */
	private static boolean has(IItemHandler handler, Predicate<ItemStack> wanted) {
		if (handler == null) return false;
		for (int slot = 0; slot < Math.min(128, handler.getSlots()); slot++) {
			ItemStack stack = handler.getStackInSlot(slot);
			if (!stack.isEmpty() && wanted.test(stack) && !handler.extractItem(slot, 1, true).isEmpty()) return true;
		}

		return false;
	}

	// True when every chunk touching the block and its neighbours is loaded.
	private static boolean residentContainer(ServerLevel level, BlockPos pos) {
		for (int x = pos.getX() - 1 >> 4; x <= pos.getX() + 1 >> 4; x++)
			for (int z = pos.getZ() - 1 >> 4; z <= pos.getZ() + 1 >> 4; z++)
				if (level.getChunkSource().getChunkNow(x, z) == null) return false;
		return true;
	}

	/**
	 * Returns EMPTY when the source is gone, more than 2.5 blocks away, or limit is not positive.
	 * The skip rules of find() apply again because the entity may have changed.
	 */
	static ItemStack take(OutlawAllay allay, Source source, Predicate<ItemStack> wanted, int limit) {
		ServerLevel level = (ServerLevel) allay.level();
		Vec3 position = source.position(level);
		if (position == null || allay.position().distanceToSqr(position) > 6.25d || limit <= 0)
			return ItemStack.EMPTY;
		IItemHandler handler;
		if (source.block != null) {
			BlockPos pos = source.block;
			if (!OutlawAllaySupplies.residentContainer(level, pos)) return ItemStack.EMPTY;
			handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
		} else {
			Entity e = level.getEntity(source.entity);
			if (e == null || e.isSpectator() || e instanceof Player p && (p.isCreative()
					|| p.getUUID().equals(allay.collectingPlayer()))) return ItemStack.EMPTY;
			if (e instanceof ItemEntity item) {
				if (!wanted.test(item.getItem())) return ItemStack.EMPTY;
				// split removes up to limit items from the dropped stack itself, and an item
				// entity left empty is discarded.
				ItemStack taken = item.getItem().split(limit);
				if (item.getItem().isEmpty()) item.discard();
				return taken;
			}
			if (source.equipment != null && e instanceof LivingEntity living) {
				ItemStack stack = living.getItemBySlot(source.equipment);
				if (!wanted.test(stack)) return ItemStack.EMPTY;
				ItemStack taken = stack.split(limit);
				living.setItemSlot(source.equipment, stack.isEmpty() ? ItemStack.EMPTY : stack);
				// Taking worn gear makes the wearer treat the allay as its attacker.
				OutlawAllaySupplies.provoke(living, allay);
				return taken;
			}
			handler = e.getCapability(Capabilities.ItemHandler.ENTITY);
		}
		if (handler == null) return ItemStack.EMPTY;
		// Only the first matching slot is tried, capped by limit and by the stack's maximum size.
		// A successful take from a block is recorded as a container visit.
		for (int slot = 0; slot < Math.min(128, handler.getSlots()); slot++) {
			ItemStack stack = handler.getStackInSlot(slot);
			if (stack.isEmpty() || !wanted.test(stack)) continue;
			ItemStack taken = handler.extractItem(slot, Math.min(limit, stack.getMaxStackSize()), false);
			if (!taken.isEmpty() && source.block != null) OutlawAllayContainerVisits.visit(level, source.block);
			return taken;
		}
		return ItemStack.EMPTY;
	}

	/**
	 * Marks the allay as the victim's last attacker and, for mobs, sets it as their target.
	 */
	static void provoke(LivingEntity victim, OutlawAllay allay) {
		victim.setLastHurtByMob(allay);
		if (victim instanceof Mob mob) mob.setTarget(allay);
	}
}
