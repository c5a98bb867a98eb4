/*
 * A horizontal-facing block whose whole look comes from its block entity's renderer. A click on
 * the server calls the block entity's activate, and a scheduled block tick calls its land. Both
 * calls go through the block entity found at the position, so the block does nothing when that
 * entity is missing or of another type.
 */
package com.soldarel.content.jaderabbit;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The jade rabbit statue, drawn by its block entity renderer. Using it makes the rabbit hop; the tick that
 * the hop schedules lands it. Block events reach the block entity through {@link BaseEntityBlock}.
 */
public final class JadeRabbitStatueBlock extends BaseEntityBlock {
  /**
   * simpleCodec rebuilds the block from its properties alone; FACING lives in the block state, not
   * in codec data.
   */
  public static final MapCodec<JadeRabbitStatueBlock> CODEC = simpleCodec(JadeRabbitStatueBlock::new);
  public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

  public JadeRabbitStatueBlock(BlockBehaviour.Properties properties) {
    super(properties);
    this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
  }

  @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING);
  }

  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    // The opposite of the placer's look, so the statue faces the player: placed while looking
    // east, it faces west.
    return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
  }

  @Override
  protected BlockState rotate(BlockState state, Rotation rotation) {
    return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
  }

  @Override
  protected BlockState mirror(BlockState state, Mirror mirror) {
    // The mirror is turned into the matching rotation of FACING, so it reuses rotate above.
    return state.rotate(mirror.getRotation(state.getValue(FACING)));
  }

  /**
   * ENTITYBLOCK_ANIMATED skips the baked block model and leaves all drawing to the block entity
   * renderer.
   */
  @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new JadeRabbitStatueBlockEntity(pos, state);
  }

  @Override
  protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
    // Only the server changes the statue; the client still reports success so the hand swings,
    // while the server answers CONSUME.
    if (!level.isClientSide() && level.getBlockEntity(pos) instanceof JadeRabbitStatueBlockEntity statue) statue.activate();
    return InteractionResult.sidedSuccess(level.isClientSide());
  }

  @Override
  protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    // Called for a block tick at this position; with no statue block entity there it does nothing.
    if (level.getBlockEntity(pos) instanceof JadeRabbitStatueBlockEntity statue) statue.land();
  }
}
