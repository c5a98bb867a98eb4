/*
 * A horizontal-facing block whose block entity holds a rune and upgrades and ticks only on the
 * server. Item use routes rune and upgrade stacks into the block entity and consumes what it
 * accepted, and empty-hand use pulls one item back out. Neighbor updates, plus a tick scheduled by
 * the block entity, keep POWERED equal to the neighbor signal. Replacing the block with a
 * different one calls destroy before the block entity is removed.
 */
package com.soldarel.content.projector;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The monster projector. Using it with an inscribed rune or an upgrade installs it; with an empty hand it gives the
 * rune back, or the last upgrade when sneaking. POWERED follows the redstone signal, which drives the block entity.
 */
public final class ProjectorBlock extends BaseEntityBlock {
	public static final MapCodec<ProjectorBlock> CODEC = simpleCodec(ProjectorBlock::new);
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
	/**
	 * LIT is registered with a false default, and nothing in this class changes it.
	 */
	public static final BooleanProperty LIT = BlockStateProperties.LIT;
	public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

	public ProjectorBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false).setValue(POWERED, false));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, LIT, POWERED);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The block faces the placer and reads the signal up front, so a projector placed beside a
		// powered source starts POWERED without waiting for an update.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
				.setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new ProjectorBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// There is no ticker on the client, and on the server one is returned only when the type
		// matches ProjectorContent.ENTITY.
		return level.isClientSide ? null : createTickerHelper(type, ProjectorContent.ENTITY.get(), ProjectorBlockEntity::tick);
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos, boolean moving) {
		if (!level.isClientSide) {
			refresh(state, level, pos);
		}
	}

	/** The tick the block entity schedules on load brings POWERED up to date. */
	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		refresh(state, level, pos);
	}

	/**
	 * The state is written only when it changes, and only with UPDATE_CLIENTS, so clients see the
	 * new state but neighbors are not notified of it.
	 */
	private static void refresh(BlockState state, Level level, BlockPos pos) {
		boolean powered = level.hasNeighborSignal(pos);
		if (state.getValue(POWERED) != powered) {
			level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
		}
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		boolean rune = stack.is(ProjectorContent.RUNE.get());
		if (!rune && !(stack.getItem() instanceof ProjectorUpgradeItem)) {
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		}
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof ProjectorBlockEntity projector) {
			// A rune counts as one item if setRune accepts it. An upgrade uses however many items
			// installUpgrade reports, so a return of 3 removes three from the stack and 0 leaves
			// the stack alone.
			int used = rune ? (projector.setRune(stack) ? 1 : 0) : projector.installUpgrade(stack);
			if (used > 0) {
				stack.consume(used, player);
			}
		}
		// Success is returned for any rune or upgrade, accepted or not, so the held item's own use
		// does not run.
		return ItemInteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Only the main hand is checked; an item there passes the interaction on.
		if (!player.getMainHandItem().isEmpty()) {
			return InteractionResult.PASS;
		}
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof ProjectorBlockEntity projector) {
			// Sneaking takes an upgrade through removeUpgrade(null), and otherwise the rune is
			// taken. An empty result means there was nothing to take.
			ItemStack taken = player.isShiftKeyDown() ? projector.removeUpgrade(null) : projector.removeRune();
			// Whatever does not fit in the inventory is dropped at the player.
			if (!taken.isEmpty() && !player.addItem(taken)) {
				player.drop(taken, false);
			}
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	/** Breaking the projector drops its rune and upgrades and ends its projection. */
	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
		// The block check skips state-only changes, such as POWERED flipping through setBlock,
		// which would otherwise destroy the projector. This must run before super.onRemove, which
		// removes the block entity.
		if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof ProjectorBlockEntity projector) {
			projector.destroy();
		}
		super.onRemove(state, level, pos, next, moving);
	}
}
