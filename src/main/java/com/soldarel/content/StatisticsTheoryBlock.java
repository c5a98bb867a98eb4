/*
 * Holds a horizontally facing block with a block entity that ticks only on the server. Placement
 * turns the front toward the placer, and rotate and mirror keep FACING consistent with structure
 * transforms. Using it sends the server player the UID configuration screen through
 * SoldarelNetwork with the block entity's current UID. When the loot context carries the block
 * entity, its own drop stack replaces the normal drops.
 */
package com.soldarel.content;

import com.mojang.serialization.MapCodec;
import com.soldarel.Soldarel;
import com.soldarel.network.SoldarelNetwork;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Statistics Theory tomb: shows the follower count of a Bilibili UID on its front face. Using it opens the
 * UID screen; broken, it keeps its UID in the dropped item.
 */
public class StatisticsTheoryBlock extends BaseEntityBlock {
    /**
     * Built from the properties-only constructor, the same one used for registration.
     */
    public static final MapCodec<StatisticsTheoryBlock> CODEC = simpleCodec(StatisticsTheoryBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public StatisticsTheoryBlock(Properties properties) {
        super(properties);
        // NORTH is only the default; getStateForPlacement replaces it when a player places the
        // block.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StatisticsTheoryBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; createTickerHelper also returns null when the type is not
        // this block's entity type.
        return level.isClientSide() ? null
                : createTickerHelper(type, Soldarel.STATISTICS_THEORY_BLOCK_ENTITY.get(), StatisticsTheoryBlockEntity::serverTick);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    // The count faces the player who placed it.
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking north gets a block facing south, front toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is turned into the rotation it implies for the current facing and applied
        // through rotate, so only FACING changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Without this block entity at the position nothing opens and the interaction passes on.
        if (!(level.getBlockEntity(pos) instanceof StatisticsTheoryBlockEntity tomb)) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Only the server sends the screen request, carrying the position and the stored UID.
            SoldarelNetwork.openStatisticsTheoryConfig(serverPlayer, pos, tomb.getUid());
        }
        // Gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The single stack from createDropStack replaces whatever the loot table would drop.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof StatisticsTheoryBlockEntity tomb) {
            return List.of(tomb.createDropStack());
        }
        return super.getDrops(state, params);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here, or the setValue calls in the constructor and placement
        // would fail.
        builder.add(FACING);
    }
}
