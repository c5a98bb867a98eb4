/*
 * A horizontal-facing block whose block entity acts as both container and menu provider and ticks
 * only on the server. Placement records the placing player as owner. Empty-hand use opens the menu
 * only when the block entity's canAccess allows it. Removal drops the container's contents and
 * clears this position from ParkData.
 */
package com.soldarel.content.ringtoss;

import com.mojang.serialization.MapCodec;
import com.soldarel.content.amusement.ParkData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The ring toss table: it faces the player who places it (its vendor stands behind it), belongs to that player,
 * opens its menu to its managers (or to anyone when public) and drops its stock when broken.
 */
public class RingTableBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public RingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING starts as NORTH, and getStateForPlacement replaces it on normal placement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(RingTableBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is set opposite to the direction the placer looks, so the front points back at
        // them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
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
        return new RingTableBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client, and on the server one is given only for
        // RingContent.TABLE_ENTITY.
        return level.isClientSide ? null : createTickerHelper(type, RingContent.TABLE_ENTITY.get(), RingTableBlockEntity::tick);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is set after super and only for players; a non-player placer gets no owner set
        // here.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof RingTableBlockEntity table) {
            table.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Refused players still get success, so the interaction ends here with no menu and no
        // further handling.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof RingTableBlockEntity table && table.canAccess(player)) {
            player.openMenu(table);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // The block check skips rotations and other same-block state changes, so rotating the
        // table does not spill its stock. This work runs on the server before super.onRemove
        // removes the block entity.
        if (!state.is(next.getBlock()) && !level.isClientSide && level.getBlockEntity(pos) instanceof RingTableBlockEntity table) {
            // dropContents spawns each stack held by the table as item entities at pos.
            Containers.dropContents(level, pos, table);
            // This position is removed from the saved park data, so that data no longer refers to
            // a block that is gone.
            if (level instanceof ServerLevel server) ParkData.get(server).remove(pos);
        }
        super.onRemove(state, level, pos, next, moving);
    }
}
