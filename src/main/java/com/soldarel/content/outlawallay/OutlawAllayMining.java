/*
 * Lets the allay mine blocks matching the item in its main hand the way a player would. find()
 * scans cube shells around a scan centre, up to 192 cells per call, until it picks a goal. tick()
 * then casts a ray from the allay's eye to the goal, digs whatever block the ray hits first, flies
 * closer or fetches an offhand tool through OutlawAllaySupplies when needed, and builds break
 * progress until the block drops. The scan state (scanCentre, radius, offsetIndex) carries over
 * between find() calls. The goal stays set until the goal block itself breaks or clear() runs.
 */
package com.soldarel.content.outlawallay;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.EventHooks;

// ══════════════════════════════════════════════════════════════════════
// Mining (player style).
// Rules:
//   - a find searches growing cube shells up to radius 32, then restarts
//   - only blocks with a shape, no block entity and finite hardness count
//   - breaks one block at a time: whatever the line of sight hits first
//   - fetches a suitable offhand tool from nearby supplies when needed
// ══════════════════════════════════════════════════════════════════════
final class OutlawAllayMining {
	private final OutlawAllay allay;
	private final OutlawAllaySupplies tools = new OutlawAllaySupplies();
	/**
	 * Target block; non-null exactly while a mining job is active.
	 */
	private BlockPos goal;
	/**
	 * Block currently being dug, which may be an obstruction in front of the goal, and its state
	 * when digging began; a change in either restarts progress.
	 */
	private BlockPos digging;
	private BlockState previous;
	/**
	 * Supply the allay is flying to for a tool; reset whenever the dug block changes.
	 */
	private OutlawAllaySupplies.Source source;
	private float progress;
	/**
	 * Current shell radius; 0 means the next offset returned is the centre itself.
	 */
	private int radius;
	private int offsetIndex;
	private int age;
	/**
	 * Ticks left before the next supply search, so searches run at most every 10 ticks while no
	 * source is set.
	 */
	private int toolDelay;
	/**
	 * Ticks spent chasing the current source, capped at 160.
	 */
	private int sourceAge;
	private BlockPos scanCentre;

	OutlawAllayMining(OutlawAllay allay) {
		this.allay = allay;
	}

	boolean active() { return this.goal != null; }

	private ServerLevel level() { return (ServerLevel) this.allay.level(); }

	private Item wanted() { return this.allay.getMainHandItem().getItem(); }

	private boolean matches(BlockState state) {
		Item item = this.wanted();
		// Some held items stand for the block they drop from (cobblestone for
		// stone, dirt for grass and similar, raw materials for their ores);
		// any other block item matches only its own block.
		if (item == Items.COBBLESTONE && state.is(Blocks.STONE)) return true;
		if (item == Items.COBBLED_DEEPSLATE && state.is(Blocks.DEEPSLATE)) return true;
		if (item == Items.DIRT && (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM)
				|| state.is(Blocks.PODZOL) || state.is(Blocks.DIRT_PATH))) return true;
		// Reached only after the special cases above, so cobblestone still matches stone first and
		// then matches cobblestone here.
		if (item instanceof BlockItem blockItem) return state.is(blockItem.getBlock());
		if (item == Items.DIAMOND) return state.is(Blocks.DIAMOND_ORE) || state.is(Blocks.DEEPSLATE_DIAMOND_ORE);
		if (item == Items.EMERALD) return state.is(Blocks.EMERALD_ORE) || state.is(Blocks.DEEPSLATE_EMERALD_ORE);
		if (item == Items.RAW_IRON) return state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE);
		if (item == Items.RAW_GOLD) return state.is(Blocks.GOLD_ORE) || state.is(Blocks.DEEPSLATE_GOLD_ORE);
		if (item == Items.RAW_COPPER) return state.is(Blocks.COPPER_ORE) || state.is(Blocks.DEEPSLATE_COPPER_ORE);
		if (item == Items.COAL) return state.is(Blocks.COAL_ORE) || state.is(Blocks.DEEPSLATE_COAL_ORE);
		if (item == Items.REDSTONE) return state.is(Blocks.REDSTONE_ORE) || state.is(Blocks.DEEPSLATE_REDSTONE_ORE);
		if (item == Items.LAPIS_LAZULI) return state.is(Blocks.LAPIS_ORE) || state.is(Blocks.DEEPSLATE_LAPIS_ORE);
		if (item == Items.QUARTZ) return state.is(Blocks.NETHER_QUARTZ_ORE);

		return false;
	}

	/**
	 * Returns true once a goal is set. Items that are neither block items nor one of the listed
	 * raw drops never start a search. Moving more than 16 blocks (256 squared) from the scan
	 * centre restarts the scan where the allay stands.
	 */
	boolean find() {
		Item item = this.wanted();
		if (!(item instanceof BlockItem)
				&& !List.of(Items.DIAMOND, Items.EMERALD, Items.RAW_IRON, Items.RAW_GOLD, Items.RAW_COPPER,
						Items.COAL, Items.REDSTONE, Items.LAPIS_LAZULI, Items.QUARTZ).contains(item)) return false;
		if (this.scanCentre == null || this.scanCentre.distSqr(this.allay.blockPosition()) > 256.0d) {
			this.scanCentre = this.allay.blockPosition();
			this.offsetIndex = 0;
			this.radius = 0;
		}

		// At most 192 cells per call, so a sweep out to radius 32 spreads over many calls; cells
		// over 32 blocks from the allay or in unloaded chunks are skipped.
		for (int n = 0; n < 192; n++) {
			BlockPos pos = this.scanCentre.offset(this.nextOffset());
			if (pos.distToCenterSqr(this.allay.position()) > 1024.0d || !this.loaded(pos)) continue;
			BlockState state = this.level().getBlockState(pos);
			if (!this.matches(state) || !this.breakable(state, pos)) continue;
			this.goal = pos;
			this.age = 0;
			this.source = null;
			return true;
		}

		return false;
	}

	// Walks the surface of a cube of radius r face by face (24r²+2 cells),
	// then grows r; past 32 it restarts at the allay's current position.
	private BlockPos nextOffset() {
		if (this.radius == 0) {
			this.radius = 1;
			this.offsetIndex = 0;
			return BlockPos.ZERO;
		}
		// Faces come in order: x=-r and x=r (side×side), then y=-r and y=r without the x edges
		// (shell×side), then z=-r and z=r without x and y edges (shell×shell), so no cell repeats.
		// For r=1 (side 3, shell 1), i=20 falls past both x faces to 2 and gives (0,-1,1).
		int r = this.radius;
		int side = r * 2 + 1;
		int shell = side - 2;
		int i = this.offsetIndex++;
		BlockPos result;
		if (i < side * side) result = new BlockPos(-r, i % side - r, i / side - r);
		else if ((i -= side * side) < side * side) result = new BlockPos(r, i % side - r, i / side - r);
		else if ((i -= side * side) < shell * side) result = new BlockPos(i % shell - r + 1, -r, i / shell - r);
		else if ((i -= shell * side) < shell * side) result = new BlockPos(i % shell - r + 1, r, i / shell - r);
		else if ((i -= shell * side) < shell * shell)
			result = new BlockPos(i % shell - r + 1, i / shell - r + 1, -r);
		else {
			i -= shell * shell;
			result = new BlockPos(i % shell - r + 1, i / shell - r + 1, r);
		}
		if (this.offsetIndex >= 24 * r * r + 2) {
			this.offsetIndex = 0;
			// Past radius 32 the centre moves to the allay, and the next call yields the centre
			// offset again.
			if (++this.radius > 32) {
				this.radius = 0;
				this.scanCentre = this.allay.blockPosition();
			}
		}
		return result;
	}

	void tick() {
		if (this.goal == null) return;
		this.age++;
		// Abandons the job after 600 ticks without a break, or when the goal leaves loaded chunks
		// or 32-block range, stops matching the held item, or the griefing check refuses.
		if (this.age > 600 || !this.loaded(this.goal) || this.goal.distToCenterSqr(this.allay.position()) > 1024.0d
				|| !this.matches(this.level().getBlockState(this.goal))
				|| !EventHooks.canEntityGrief(this.level(), this.allay)) {
			this.clear();
			return;
		}
		Vec3 eye = this.allay.getEyePosition();
		Vec3 end = Vec3.atCenterOf(this.goal);
		// Every chunk under the ray's bounding box must be loaded before clip runs; otherwise the
		// job is dropped.
		if (!this.loadedLine(eye, end)) {
			this.clear();
			return;
		}
		BlockHitResult hit = this.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
				ClipContext.Fluid.NONE, this.allay));
		if (hit.getType() != HitResult.Type.BLOCK) {
			this.clear();
			return;
		}
		// The ray can stop at a block in front of the goal; that block is dug first, which is how
		// the allay tunnels through obstacles.
		BlockPos exposed = hit.getBlockPos();
		BlockState state = this.level().getBlockState(exposed);
		if (!this.breakable(state, exposed)) {
			this.clear();
			return;
		}
		// A different block or a changed state restarts progress and the tool search.
		if (!exposed.equals(this.digging) || !state.equals(this.previous)) {
			this.resetProgress();
			this.digging = exposed.immutable();
			this.previous = state;
			this.source = null;
			this.sourceAge = 0;
		}
		// Farther than 3 blocks (9 squared) from the hit point, the allay flies to a spot 1.2
		// blocks out from the struck face, lowered by half its eye height so its eyes end near the
		// face.
		if (eye.distanceToSqr(hit.getLocation()) > 9.0d) {
			Vec3 approach = hit.getLocation()
					.add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(1.2d))
					.add(0.0d, -this.allay.getEyeHeight() * 0.5d, 0.0d);
			this.allay.fly(approach, 1.3d);
			return;
		}
		// Without a suitable offhand tool, the allay follows a known source for up to 160 ticks
		// and takes one matching item within 2.5 blocks. With no source, it searches again every
		// 10 ticks, including returned tools.
		if (!this.suitable(state, this.allay.getOffhandItem(), exposed.equals(this.goal))) {
			if (this.toolDelay > 0) this.toolDelay--;
			if (this.source != null) {
				Vec3 pos = this.source.position(this.level());
				if (pos != null && ++this.sourceAge <= 160) {
					if (pos.distanceToSqr(this.allay.position()) <= 6.25d) {
						ItemStack found = OutlawAllaySupplies.take(this.allay, this.source,
								s -> !s.isEmpty() && this.suitable(state, s, exposed.equals(this.goal)), 1);
						if (!found.isEmpty()) {
							// releaseWorkTool runs before the found tool is put into the offhand
							// slot.
							this.allay.releaseWorkTool();
							this.allay.setItemSlot(EquipmentSlot.OFFHAND, found);
						}
						this.source = null;
					} else this.allay.fly(pos, 1.5d);
				} else this.source = null;
			}
			if (this.source == null && this.toolDelay == 0) {
				this.toolDelay = 10;
				this.source = this.tools.find(this.allay, s -> !s.isEmpty()
						&& this.suitable(state, s, exposed.equals(this.goal)), false, true);
				this.sourceAge = 0;
			}
			return;
		}
		this.allay.getNavigation().stop();
		this.allay.getLookControl().setLookAt(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z);
		float hardness = state.getDestroySpeed(this.level(), exposed);
		// Zero-hardness blocks finish in one tick. Otherwise each tick adds tool speed / hardness
		// / 30: stone (1.5) with a tool of speed 6 gains 6/1.5/30 ≈ 0.133 and breaks on the 8th
		// tick.
		this.progress += hardness == 0.0f ? 1.0f
				: this.allay.getOffhandItem().getDestroySpeed(state) / Math.max(0.01f, hardness) / 30.0f;
		// Crack stage is progress×10, capped at 9.
		this.level().destroyBlockProgress(this.allay.getId(), exposed, Math.min(9, (int) (this.progress * 10.0f)));
		if (this.allay.tickCount % 5 == 0) {
			this.allay.swing(InteractionHand.OFF_HAND);
			Vec3 point = hit.getLocation();
			this.level().sendParticles(new BlockParticleOption(
					ParticleTypes.BLOCK, state), point.x, point.y, point.z, 3, 0.1d, 0.1d, 0.1d, 0.01d);
			SoundType sound = state.getSoundType(this.level(), exposed, this.allay);
			this.allay.playSound(sound.getHitSound(), 0.4f, 0.9f);
		}
		if (this.progress < 1.0f) return;
		// Before breaking, the ray is cast again from the current eye position; if it no longer
		// hits the same block within 3 blocks, progress is thrown away.
		BlockHitResult finalHit = this.level().clip(new ClipContext(this.allay.getEyePosition(), end,
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, this.allay));
		if (finalHit.getType() != HitResult.Type.BLOCK || !finalHit.getBlockPos().equals(exposed)
				|| this.allay.getEyePosition().distanceToSqr(finalHit.getLocation()) > 9.0d) {
			this.resetProgress();
			return;
		}
		// Drops are computed from the state before it becomes air, using the offhand tool so its
		// enchantments apply.
		List<ItemStack> drops = Block.getDrops(state, this.level(), exposed, null, this.allay,
				this.allay.getOffhandItem());
		boolean requested = exposed.equals(this.goal);
		// Only a successful setBlock plays the break effects, spawns the drops and costs the
		// offhand tool one point of durability.
		if (this.level().setBlock(exposed, Blocks.AIR.defaultBlockState(), 3)) {
			this.level().levelEvent(2001, exposed, Block.getId(state));
			for (ItemStack stack : drops) Block.popResource(this.level(), exposed, stack);
			state.spawnAfterBreak(this.level(), exposed, this.allay.getOffhandItem(), true);
			if (!this.allay.getOffhandItem().isEmpty()) this.allay.getOffhandItem().hurtAndBreak(1, this.allay,
					EquipmentSlot.OFFHAND);
		}
		this.resetProgress();
		this.age = 0;
		// Breaking an obstruction keeps the goal with a fresh age; breaking the goal ends the job
		// and restarts scanning from here.
		if (requested) {
			this.goal = null;
			this.offsetIndex = 0;
			this.radius = 0;
			this.scanCentre = this.allay.blockPosition();
		}
	}

	/**
	 * Air, blocks with block entities, shapeless blocks and unbreakable blocks (negative hardness)
	 * are not dug.
	 */
	private boolean breakable(BlockState state, BlockPos pos) {
		return !state.isAir() && !state.hasBlockEntity() && !state.getShape(this.level(), pos).isEmpty()
				&& state.getDestroySpeed(this.level(), pos) >= 0.0f;
	}

	/**
	 * requested is true when the block is the goal itself, not an obstruction.
	 */
	private boolean suitable(BlockState state, ItemStack tool, boolean requested) {
		if (state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state)) return false;
		// A tool-mineable block with positive hardness is refused bare-handed or with a tool of
		// speed 1 or less, so the allay fetches a real tool.
		if (state.getDestroySpeed(this.level(), this.digging == null ? this.goal : this.digging) > 0.0f
				&& (state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_AXE)
						|| state.is(BlockTags.MINEABLE_WITH_SHOVEL) || state.is(BlockTags.MINEABLE_WITH_HOE))
				&& (tool.isEmpty() || tool.getDestroySpeed(state) <= 1.0f)) return false;
		if (!requested) return true;
		// Blocks whose drop differs from the block itself: silk touch is used
		// exactly when the held item is that block.
		boolean changes = state.is(Tags.Blocks.ORES)
				|| state.is(BlockTags.LEAVES) || state.is(Blocks.STONE)
				|| state.is(Blocks.DEEPSLATE) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM)
				|| state.is(Blocks.PODZOL) || state.is(Blocks.GLASS) || state.is(Blocks.ICE)
				|| state.is(Blocks.BOOKSHELF);
		boolean silk = EnchantmentHelper
				.getItemEnchantmentLevel(this.allay.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
						.getOrThrow(Enchantments.SILK_TOUCH), tool) > 0;
		// For a requested block whose drop differs, silk touch must be present exactly when the
		// held item is that block. Holding stone for stone demands silk touch; holding cobblestone
		// for stone forbids it.
		return !changes || (this.wanted() instanceof BlockItem item
				&& state.is(item.getBlock())) == silk;
	}

	private boolean loaded(BlockPos pos) {
		return this.level().getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
	}

	/**
	 * Covers the ray's x/z bounding box widened by one block on each side, converted to chunk
	 * coordinates.
	 */
	private boolean loadedLine(Vec3 start, Vec3 end) {
		for (int x = ((int) Math.floor(Math.min(start.x, end.x)) - 1) >> 4; x <= ((int) Math.floor(Math.max(start.x,
				end.x)) + 1) >> 4; x++) {
			for (int z = ((int) Math.floor(Math.min(start.z, end.z)) - 1) >> 4; z <= ((int) Math.floor(Math.max(
					start.z, end.z)) + 1) >> 4; z++) {
				if (this.level().getChunkSource().getChunkNow(x, z) == null) return false;
			}
		}
		return true;
	}

	private void resetProgress() {
		// Stage -1 removes the crack overlay shown under the allay's id.
		if (this.digging != null && this.allay.level() instanceof ServerLevel s) s.destroyBlockProgress(
				this.allay.getId(), this.digging, -1);
		this.digging = null;
		this.previous = null;
		this.progress = 0.0f;
	}

	/**
	 * Drops the job and all scan state, so the next find() starts fresh at the allay.
	 */
	void clear() {
		this.resetProgress();
		this.goal = null;
		this.source = null;
		this.age = 0;
		this.offsetIndex = 0;
		this.radius = 0;
		this.scanCentre = null;
	}
}
