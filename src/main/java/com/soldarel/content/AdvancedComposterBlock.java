/*
 * Makes a block whose food layers live in an AdvancedComposterBlockEntity, while the LEVEL block
 * state mirrors the count from 0 to 20. Using an item passes it to the block entity to add. An
 * empty-handed use either feeds the player, when the pool is locked, or hands back the last layer.
 * The block entity ticks only on the server. triggerPulse sets POWERED and schedules a tick that
 * clears it, giving a direct signal of 15 in between, while comparators read LEVEL. Breaking the
 * block drops a single stack made by the block entity instead of the loot table.
 */
package com.soldarel.content;

import com.mojang.serialization.MapCodec;
import com.soldarel.Soldarel;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The advanced composter: up to 20 layers of food kept in its block entity. Foods go in by hand, an empty hand
 * takes the top layer back, and a full (locked) composter feeds whoever uses it. Every change sends a short
 * redstone pulse; comparators read the number of layers.
 */
public class AdvancedComposterBlock extends BaseEntityBlock {
	public static final MapCodec<AdvancedComposterBlock> CODEC = simpleCodec(AdvancedComposterBlock::new);
	/**
	 * Must stay within 0 to 20. The client predicts useItemOn from it, and getAnalogOutputSignal
	 * scales it.
	 */
	public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 20);
	private static final BooleanProperty POWERED = BlockStateProperties.POWERED;
	/**
	 * Length of the POWERED pulse, in game ticks.
	 */
	private static final int PULSE_TICKS = 2;

	public AdvancedComposterBlock(Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(LEVEL, 0).setValue(POWERED, false));
	}

	/** A two-tick redstone pulse from the composter, after food went in or was eaten. */
	public static void triggerPulse(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// Only the server changes state. The block check stops a pulse from being written onto
		// some other block that now stands at pos.
		if (level.isClientSide() || !(state.getBlock() instanceof AdvancedComposterBlock)) {
			return;
		}
		// UPDATE_ALL notifies neighbours and clients so redstone sees the rise. The scheduled tick
		// below clears it after PULSE_TICKS.
		level.setBlock(pos, state.setValue(POWERED, true), Block.UPDATE_ALL);
		level.scheduleTick(pos, state.getBlock(), PULSE_TICKS);
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new AdvancedComposterBlockEntity(pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// No ticker on the client. On the server, createTickerHelper gives one only when type is
		// the registered composter block entity type.
		return level.isClientSide() ? null
				: createTickerHelper(type, Soldarel.ADVANCED_COMPOSTER_BLOCK_ENTITY.get(), AdvancedComposterBlockEntity::serverTick);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		// Server only. The placed stack goes to the block entity first, and refreshLevel is called
		// after that capture.
		if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AdvancedComposterBlockEntity composter) {
			composter.captureItemProperties(stack);
			composter.refreshLevel();
		}
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
			InteractionHand hand, BlockHitResult hitResult) {
		// An empty hand, a missing block entity or a locked pool all fall through to
		// useWithoutItem. So a locked composter also feeds a player who is holding something.
		if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof AdvancedComposterBlockEntity composter)
				|| composter.isFoodPoolLocked()) {
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		}
		// A refused item skips useWithoutItem, so clicking with it never takes a layer back or
		// feeds.
		if (!composter.canCompost(stack)) {
			return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
		}
		if (level.isClientSide()) {
			// The client cannot run addFood, so it predicts from LEVEL: below 20 it reports
			// success, and at 20 it passes on to useWithoutItem.
			return state.getValue(LEVEL) < 20 ? ItemInteractionResult.SUCCESS : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		}
		// On the server, addFood decides. A false result skips the empty-hand use.
		return composter.addFood(stack, player) ? ItemInteractionResult.SUCCESS : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
		if (!(level.getBlockEntity(pos) instanceof AdvancedComposterBlockEntity composter)) {
			return InteractionResult.PASS;
		}
		if (level.isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (composter.isFoodPoolLocked()) {
			// When the pool is locked, a failed feed still returns CONSUME, which ends the
			// interaction without a hand swing.
			return composter.feedPlayer(player) ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
		}
		// Otherwise the top layer comes back. An empty stack means nothing was stored, and the
		// click passes.
		ItemStack taken = composter.removeLastFood();
		if (taken.isEmpty()) {
			return InteractionResult.PASS;
		}
		// If the inventory has no room, the layer is dropped at the player.
		if (!player.getInventory().add(taken)) {
			player.drop(taken, false);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// Clears the pulse set by triggerPulse. The check skips a needless block update when
		// POWERED is already false.
		if (state.getValue(POWERED)) {
			level.setBlock(pos, state.setValue(POWERED, false), Block.UPDATE_ALL);
		}
	}

	@Override
	protected boolean isSignalSource(BlockState state) {
		// As a signal source, the block is asked by neighbours for getSignal, which carries the
		// pulse.
		return true;
	}

	@Override
	protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
		// Strength 15 on every side while POWERED, otherwise 0.
		return state.getValue(POWERED) ? 15 : 0;
	}

	@Override
	protected boolean hasAnalogOutputSignal(BlockState state) {
		return true;
	}

	/**
	 * This is the ceiling of LEVEL*15/20. Traced: 0 layers give 0, 1 gives (15+19)/20 = 1, 10
	 * gives 169/20 = 8, and 20 gives 319/20 = 15.
	 */
	@Override
	protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
		// 1 layer already gives a signal; 20 layers give 15.
		return (state.getValue(LEVEL) * 15 + 19) / 20;
	}

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
		// When the loot context carries the block entity, its single drop stack replaces the loot
		// table. Without it, the normal drops apply.
		if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof AdvancedComposterBlockEntity composter) {
			return List.of(composter.createDropStack());
		}
		return super.getDrops(state, params);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(LEVEL, POWERED);
	}
}
