/*
 * Keeps an invisible light block alive only while a bulb wearer lights its spot. Placing it on the
 * server starts a ten-tick check loop. Each check looks for matching wearers near the block and
 * keeps the one with the highest power. It then copies that power into the block's level state and
 * stores the wearer's head item in the block entity. It also calls the lighting effect and
 * schedules the next check. When no wearer matches, the block removes itself, which ends the loop.
 */
package com.soldarel.content.lightbulb;

import com.mojang.serialization.MapCodec;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible, shapeless light source placed at a bulb wearer's light position. It keeps its level in step with the
 * wearer's power and removes itself once no wearer lights this position.
 */
public final class MouthLightBlock extends Block implements EntityBlock {

    public static final MapCodec<MouthLightBlock> CODEC = simpleCodec(MouthLightBlock::new);

    public MouthLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks start at level 15, and the first scheduled check corrects this to the
        // wearer's actual power.
        registerDefaultState(this.stateDefinition.any().setValue(LightBulbBlock.LEVEL, 15));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LightBulbBlock.LEVEL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LightBulbBlockEntity(pos, state);
    }

    @Override
    public MapCodec<MouthLightBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        if (!level.isClientSide()) {
            // Only the server schedules the tick. Without this first schedule the check loop would
            // never start, and the block would stay forever.
            level.scheduleTick(pos, this, 10);
        }
    }

    /**
     * Every 10 ticks: finds the strongest living wearer nearby whose light position is this block; without one the
     * block is removed.
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The search box is the block's cell grown by 2 in every direction, a 5×5×5 region. Only
        // entities whose computed light position equals this exact pos count, so a wearer who
        // moved away no longer keeps the block.
        LivingEntity bearer = level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(2.0),
                e -> e.isAlive() && LightBulbItem.worn(e) && LightBulbPower.shouldLight(e) && pos.equals(LightBulbPower.lightPosition(e)))
                .stream().max(Comparator.comparingInt(LightBulbPower::power)).orElse(null);
        if (bearer != null) {
            int power = LightBulbPower.power(bearer);
            // The state is rewritten only when the level differs, so an unchanged light sends no
            // block update to clients.
            if (state.getValue(LightBulbBlock.LEVEL) != power) {
                level.setBlock(pos, state.setValue(LightBulbBlock.LEVEL, power), Block.UPDATE_CLIENTS);
            }
            // Refreshed every tick with the bulb the bearer currently wears.
            if (level.getBlockEntity(pos) instanceof LightBulbBlockEntity marker) {
                marker.store(bearer.getItemBySlot(EquipmentSlot.HEAD));
                LightBulbEffects.illuminate(level, bearer.getEyePosition(), power, marker.item());
            }
            // The check is rescheduled only on this branch, so the loop keeps running only while
            // some wearer still matches.
            level.scheduleTick(pos, this, 10);
        } else {
            level.removeBlock(pos, false);
        }
    }
}
