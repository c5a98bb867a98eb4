/*
 * Snack cart block that reuses the ring table block's behaviour. It creates a SnackCartBlockEntity
 * and ticks it only on the server.
 */
package com.soldarel.content.snackcart;

import com.soldarel.content.ringtoss.RingTableBlock;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class SnackCartBlock extends RingTableBlock {
    public SnackCartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec rebuilds the block from its properties alone.
        return simpleCodec(SnackCartBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SnackCartBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. createTickerHelper returns one only when the type matches
        // TABLE_ENTITY, and that ticker forwards to the static tick.
        return level.isClientSide ? null : createTickerHelper(
                type, SnackCartContent.TABLE_ENTITY.get(),
                (tickLevel, tickPos, tickState, blockEntity) -> SnackCartBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity));
    }
}
