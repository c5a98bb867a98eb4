/*
 * A horizontal-facing block drawn by its block entity renderer, with a server-only ticker and a
 * block entity that holds a lid state machine, inventory slots and experience. Use, redstone and
 * removal each hand off to the block entity. Use picks closing, opening or the menu from the
 * current state, and every neighbor update passes the current signal to redstoneChanged. Removal
 * in favor of another block releases, drops and pays out before the block entity is gone.
 */
package com.soldarel.content.scaryfurnace;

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

/**
 * The lidded furnace. Its model is drawn by the block entity renderer. A rising redstone signal opens or closes
 * the lid; sneaking with an empty hand does the same; using it while the lid is shut opens the menu.
 */
public final class ScaryFurnaceBlock extends BaseEntityBlock
{
    public static final MapCodec<ScaryFurnaceBlock> CODEC = simpleCodec(ScaryFurnaceBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * LIT is registered with a false default and is not changed in this class.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public ScaryFurnaceBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec()
    {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context)
    {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation)
    {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror)
    {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state)
    {
        // ENTITYBLOCK_ANIMATED skips the baked model and leaves all drawing to the renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        return new ScaryFurnaceBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type)
    {
        // The ticker is server-only and handed out for ScaryFurnaceContent.ENTITY alone.
        return level.isClientSide ? null : createTickerHelper(type, ScaryFurnaceContent.ENTITY.get(), ScaryFurnaceBlockEntity::tick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
    {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ScaryFurnaceBlockEntity furnace)
        {
            // An open lid closes on any use, sneaking or not. An idle furnace opens when the
            // player sneaks and shows its menu otherwise. Any state other than OPENED or IDLE
            // ignores the click but still reports success.
            if (furnace.state() == ScaryFurnaceBlockEntity.OPENED)
                furnace.close();
            else if (furnace.state() == ScaryFurnaceBlockEntity.IDLE && player.isShiftKeyDown())
                furnace.open();
            else if (furnace.state() == ScaryFurnaceBlockEntity.IDLE)
                player.openMenu(furnace);
        }
        // Success is returned on both sides, so the client ends the interaction without knowing
        // which branch the server took.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos, boolean moving)
    {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ScaryFurnaceBlockEntity furnace)
            furnace.redstoneChanged(level.hasNeighborSignal(pos));
    }

    /** Breaking the furnace lets the victim out, burning, and drops the slots and the stored experience. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving)
    {
        // The block check keeps LIT or FACING changes from emptying the furnace, and ServerLevel
        // is needed for the experience payout.
        if (!state.is(next.getBlock()) && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof ScaryFurnaceBlockEntity furnace)
        {
            // All three steps run before super.onRemove, which removes the block entity they work
            // on. The experience is awarded at the block's center with no player passed.
            furnace.release();
            Containers.dropContents(level, pos, furnace);
            furnace.awardExperience(server, pos.getCenter(), null);
        }
        super.onRemove(state, level, pos, next, moving);
    }
}
