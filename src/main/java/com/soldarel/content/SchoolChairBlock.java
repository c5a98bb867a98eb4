/*
 * Chair block with a horizontal facing, whose outline and collision follow a four-box model turned
 * to each facing. On placement, the chair turns toward a single adjacent school desk unless the
 * player is sneaking; otherwise it faces the player. Using the block, with or without an item,
 * passes non-spectators to SchoolChairManager.sit. Removing the block asks the manager to clear
 * seats at that position.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SchoolChairBlock extends Block {
    public static final MapCodec<SchoolChairBlock> CODEC = simpleCodec(SchoolChairBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Boxes in pixel units (minX, minY, minZ, maxX, maxY, maxZ) for the north facing; some reach
     * past the block, down to z -1 and up to y 20.
     */
    private static final double[][] MODEL_BOXES = {
            {1.0, 7.0, -1.0, 15.0, 8.0, 12.0},
            {1.0, 0.0, 1.0, 3.0, 7.0, 13.0},
            {13.0, 0.0, 1.0, 15.0, 7.0, 13.0},
            {0.0, 12.0, 12.0, 16.0, 20.0, 14.0}
    };

    /**
     * Built once at class load, so getShape and getCollisionShape only look up a ready shape.
     */
    private static final VoxelShape NORTH_SHAPE = modelShape(Direction.NORTH);
    private static final VoxelShape EAST_SHAPE = modelShape(Direction.EAST);
    private static final VoxelShape SOUTH_SHAPE = modelShape(Direction.SOUTH);
    private static final VoxelShape WEST_SHAPE = modelShape(Direction.WEST);

    public SchoolChairBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the player's horizontal direction, so the chair faces the player.
        Direction playerFacing = context.getHorizontalDirection().getOpposite();
        // Sneaking skips the desk check and keeps the chair facing the player.
        Direction facing = context.isSecondaryUseActive() ? playerFacing : facingForNearbyDesk(context.getLevel(), context.getClickedPos(), playerFacing);
        return defaultBlockState().setValue(FACING, facing);
    }

    // When exactly one adjacent desk is found, face it automatically; otherwise face the player.
    private static Direction facingForNearbyDesk(Level level, BlockPos chairPos, Direction playerFacing) {
        List<Direction> deskDirections = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(chairPos.relative(direction)).is(Soldarel.SCHOOL_DESK.get())) {
                deskDirections.add(direction);
            }
        }
        if (deskDirections.size() == 1) {
            return deskDirections.getFirst();
        }
        if (deskDirections.size() > 1 && deskDirections.contains(playerFacing)) {
            return playerFacing;
        }
        return playerFacing;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A held item changes nothing: sitting works the same, and the success result ends the
        // interaction here.
        if (!player.isSpectator()) {
            SchoolChairManager.sit(level, pos, state, player);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!player.isSpectator()) {
            SchoolChairManager.sit(level, pos, state, player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state.getValue(FACING));
    }

    private static VoxelShape shapeFor(Direction facing) {
        return switch (facing) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            // FACING only takes horizontal values, so default stands for NORTH.
            default -> NORTH_SHAPE;
        };
    }

    /**
     * Turns each north-facing box about the block centre in the XZ plane, leaving Y alone. For
     * EAST, x becomes 16 - z and z becomes x, so the seat box x 1..15, z -1..12 becomes x 4..17, z
     * 1..15.
     */
    private static VoxelShape modelShape(Direction facing) {
        VoxelShape shape = Shapes.empty();
        for (double[] box : MODEL_BOXES) {
            double minX = box[0], minZ = box[2], maxX = box[3], maxZ = box[5];
            switch (facing) {
                case EAST -> { minX = 16.0 - box[5]; maxX = 16.0 - box[2]; minZ = box[0]; maxZ = box[3]; }
                case SOUTH -> { minX = 16.0 - box[3]; maxX = 16.0 - box[0]; minZ = 16.0 - box[5]; maxZ = 16.0 - box[2]; }
                case WEST -> { minX = box[2]; maxX = box[5]; minZ = 16.0 - box[3]; maxZ = 16.0 - box[0]; }
                default -> {}
            }
            shape = Shapes.or(shape, Block.box(minX, box[1], minZ, maxX, box[4], maxZ));
        }
        // optimize merges the union of boxes into a simpler shape.
        return shape.optimize();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes the rotation that maps the current facing to its mirrored direction.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only on the server and only when a different block replaces the chair, so a state
        // change of the chair itself keeps its seats.
        if (!state.is(newState.getBlock()) && !level.isClientSide()) {
            SchoolChairManager.removeSeats(level, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
