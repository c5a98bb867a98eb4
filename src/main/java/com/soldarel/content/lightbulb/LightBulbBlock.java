/*
 * A placed bulb, attached to the face it was clicked on, whose LIT and LEVEL states follow a
 * signal read through LightBulbPower. Placement, shape changes and neighbour updates each schedule
 * a tick one game tick ahead. The tick breaks the bulb if its support is gone, syncs LIT and LEVEL
 * to the power, applies the stored item's effects while powered, and re-arms itself every ten
 * ticks. The block entity keeps the placing stack, which pick-block and drops return instead of a
 * plain item.
 */
package com.soldarel.content.lightbulb;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LightBulbBlock extends Block implements EntityBlock {
	public static final MapCodec<LightBulbBlock> CODEC = simpleCodec(LightBulbBlock::new);
	public static final DirectionProperty FACING = BlockStateProperties.FACING;
	public static final BooleanProperty LIT = BlockStateProperties.LIT;
	public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

	public LightBulbBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// Defaults are UP, unlit and level 0, until getStateForPlacement computes the real values.
		registerDefaultState(stateDefinition.any()
				.setValue(FACING, Direction.UP).setValue(LIT, false).setValue(LEVEL, 0));
	}

	@Override
	public MapCodec<LightBulbBlock> codec() {
		return CODEC;
	}

	@Override
	public Item asItem() {
		return LightBulbContent.ITEM.get();
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, LIT, LEVEL);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new LightBulbBlockEntity(pos, state);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack item) {
		// The stack is stored only on the server; the client's block entity does not receive it
		// here.
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof LightBulbBlockEntity bulb)
			bulb.store(item);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// FACING is the clicked face, so the supporting block lies on the opposite side.
		var state = defaultBlockState().setValue(FACING, context.getClickedFace());
		int power = power(context.getLevel(), context.getClickedPos(), state);
		// LEVEL holds the power number itself; LightBulbContent uses it as the light level while
		// LIT is true. The property allows 0 to 15.
		return state.setValue(LIT, power > 0).setValue(LEVEL, power);
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		var support = pos.relative(state.getValue(FACING).getOpposite());
		// The bulb survives only if the support block's chunk is loaded and that block can support
		// a centre attachment on the facing side.
		return level.hasChunkAt(support) && canSupportCenter(level, support, state.getValue(FACING));
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
			LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
		// The survival and power checks are deferred to tick; the state is returned unchanged
		// here.
		level.scheduleTick(pos, this, 1);
		return state;
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
		if (!level.isClientSide) level.scheduleTick(pos, this, 1);
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos,
			Block neighbor, BlockPos neighborPos, boolean moving) {
		if (!level.isClientSide) level.scheduleTick(pos, this, 1);
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// Without support the block breaks and drops its items, passing through getDrops so the
		// stored stack is kept.
		if (!state.canSurvive(level, pos)) {
			level.destroyBlock(pos, true);
			return;
		}
		int power = power(level, pos, state);
		// The state is written only when LEVEL or LIT differs. Flag 3 notifies neighbours and
		// sends the change to clients.
		if (power != state.getValue(LEVEL) || (power > 0) != state.getValue(LIT))
			level.setBlock(pos, state.setValue(LIT, power > 0).setValue(LEVEL, power), 3);
		// Effects are applied on every scheduled tick while powered, using the stored stack so its
		// effects carry over.
		if (power > 0 && level.getBlockEntity(pos) instanceof LightBulbBlockEntity bulb)
			LightBulbEffects.illuminate(level, pos.getCenter(), power, bulb.item());
		// Re-arming every ten ticks keeps the bulb re-reading power and re-applying effects even
		// when no neighbour update arrives.
		level.scheduleTick(pos, this, 10);
	}

	// Strongest signal at the bulb itself or at the block it is attached to.
	private static int power(Level level, BlockPos pos, BlockState state) {
		// For example, a signal of 0 at the bulb and 7 at the support gives power 7.
		return Math.max(LightBulbPower.signal(level, pos),
				LightBulbPower.signal(level, pos.relative(state.getValue(FACING).getOpposite())));
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Boxes are in sixteenths of a block. The UP bulb stands on the floor from y 0 to 13, and
		// the DOWN bulb hangs from y 3 to 16.
		return switch (state.getValue(FACING)) {
			case UP -> box(2, 0, 3, 14, 13, 15);
			case DOWN -> box(2, 3, 1, 14, 16, 13);
			case NORTH -> box(2, 3, 3, 14, 15, 16);
			case SOUTH -> box(2, 3, 0, 14, 15, 13);
			case WEST -> box(3, 3, 2, 16, 15, 14);
			case EAST -> box(0, 3, 2, 13, 15, 14);
		};
	}

	@Override
	public ItemStack getCloneItemStack(BlockState state, HitResult hit, LevelReader level,
			BlockPos pos, Player player) {
		// Without the block entity, a plain bulb item is returned.
		return level.getBlockEntity(pos) instanceof LightBulbBlockEntity bulb
				? bulb.item() : new ItemStack(LightBulbContent.ITEM.get());
	}

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
		var drops = super.getDrops(state, params);
		if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof LightBulbBlockEntity bulb) {
			// Bulb items in the loot become copies of the stored stack with the loot table's
			// count; other drops pass through unchanged.
			return drops.stream().map(stack -> stack.is(LightBulbContent.ITEM.get())
					? bulb.item().copyWithCount(stack.getCount()) : stack).toList();
		}
		return drops;
	}
}
