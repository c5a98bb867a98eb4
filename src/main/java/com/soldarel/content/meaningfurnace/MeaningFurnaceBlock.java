/*
 * The block side of a furnace that has a facing and a lit flag. Placement turns it toward the
 * player, and a click on the server opens the block entity's menu. On the server, the block
 * entity's static tick runs every game tick. When a different block replaces it, its slots and
 * stored experience are released before the base class removes the block entity.
 */
package com.soldarel.content.meaningfurnace;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/** The Galton-board furnace: faces its placer, opens its menu and ticks its block entity on the server. */
public final class MeaningFurnaceBlock extends BaseEntityBlock {
    /**
     * simpleCodec needs only the block properties; FACING and LIT live in the block state.
     */
    public static final MapCodec<MeaningFurnaceBlock> CODEC = simpleCodec(MeaningFurnaceBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public MeaningFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New states start north-facing and unlit; nothing in this class changes LIT afterwards.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, LIT); }
    /**
     * BaseEntityBlock renders nothing by default, so MODEL is needed for the block model to show.
     */
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer: a player looking south on placement gives FACING north.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation that carries FACING to its mirrored side, reusing rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MeaningFurnaceBlockEntity(pos, state); }

    /** Server only: the block entity's tick works on a ServerLevel. */
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper also returns null when the given type is not the furnace's block
        // entity type, so only a matching entity is ticked.
        return level.isClientSide ? null : createTickerHelper(type, MeaningFurnaceContent.ENTITY.get(), MeaningFurnaceBlockEntity::tick);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The block entity serves as the menu provider; the client only reports success so the
        // hand swings.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MeaningFurnaceBlockEntity furnace) player.openMenu(furnace);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Breaking the furnace drops its slots and the experience it stored. */
    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // This is skipped when the block stays the same and only its state changes, such as FACING
        // or LIT, so a state update does not spill the slots.
        if (!state.is(next.getBlock()) && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof MeaningFurnaceBlockEntity furnace) {
            Containers.dropContents(level, pos, furnace);
            // No player is passed for the experience; it is released at the centre of the block.
            furnace.awardExperience(server, pos.getCenter(), null);
        }
        // This runs last because the base call removes the block entity, which the drops above
        // still read.
        super.onRemove(state, level, pos, next, moving);
    }
}
