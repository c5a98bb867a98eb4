/*
 * A fallable block that holds a bag's contents in a UreaBagBlockEntity. The block draws no model
 * of its own, and its outline and collision box grow with the bag's packed height. When the block
 * is removed or replaced, its contents are released, unless the block entity was flagged to hold
 * them back; the sneak pickup sets that flag so the carried bag keeps its contents. When a falling
 * bag breaks, the contents stored in the falling entity's data are released there, and the bag
 * item may also drop.
 */
package com.soldarel.content;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Fallable;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class UreaBagBlock extends BaseEntityBlock implements Fallable {
    public static final MapCodec<UreaBagBlock> CODEC = simpleCodec(UreaBagBlock::new);
    /**
     * Defaults to false; in the code shown it is set only for the break-particle state.
     */
    public static final BooleanProperty PACKED = BooleanProperty.create("packed");
    /**
     * A flat pad 2 pixels high, used when the bag is not packed.
     */
    private static final VoxelShape EMPTY_SHAPE = box(1.0, 0.0, 1.0, 15.0, 2.0, 15.0);

    public UreaBagBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PACKED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new UreaBagBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // A bag with a block entity drops that entity's own stack; otherwise the normal loot table
        // is used.
        BlockEntity blockEntity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        if (blockEntity instanceof UreaBagBlockEntity bag) {
            return List.of(bag.getDropStack());
        }
        return super.getDrops(state, params);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (level.getBlockEntity(pos) instanceof UreaBagBlockEntity bag && bag.isPacked()) {
            // The packed height is a fraction of a block, scaled to 16 pixels with a 2-pixel
            // minimum: 0.5 gives 8 pixels, and 0.05 gives 0.8, which is raised to 2.
            double height = Math.max(2.0, bag.getPackedHeight() * 16.0);
            return box(1.0, 0.0, 1.0, 15.0, height, 15.0);
        }
        return EMPTY_SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision matches the outline, so entities stand on the bag at its current height.
        return getShape(state, level, pos, context);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client only reports success; all changes happen on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof UreaBagBlockEntity bag) {
            if (player.isShiftKeyDown() && bag.isPacked() && player instanceof ServerPlayer serverPlayer) {
                // The flag must be set before removeBlock, because onRemove checks it and would
                // otherwise release the contents that carryBag has just taken.
                bag.setSuppressRelease(true);
                UreaBagManager.carryBag(serverPlayer, bag);
                level.removeBlock(pos, false);
                level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.BLOCKS, 0.8F, 0.8F);
                return InteractionResult.SUCCESS;
            }
            // A bag holding anything other than items consumes the click without opening a menu.
            if (bag.hasOnlyItems()) {
                player.openMenu(bag);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking by a player releases the contents on the server before the normal break logic
        // runs.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof UreaBagBlockEntity bag) {
            bag.releaseContents();
            level.playSound(null, pos, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 0.9F, 0.8F);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void onBrokenAfterFall(Level level, BlockPos pos, FallingBlockEntity fallingBlock) {
        // Without block data there is nothing to release. A missing damage key reads as 0, so the
        // contents are released with no damage.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel && fallingBlock.blockData != null) {
            float damage = fallingBlock.blockData.getFloat("SoldarelHeavySlamDamage");
            Vec3 releasePos = Vec3.atBottomCenterOf(pos).add(0.0D, 0.35D, 0.0D);
            UreaBagBlockEntity.releaseBagData(serverLevel, fallingBlock.blockData, releasePos, fallingBlock.damageSources().fallingBlock(fallingBlock), damage);
            if (fallingBlock.blockData.getBoolean("SoldarelHeavySlamDropBag")) {
                popResource(serverLevel, pos, UreaBagBlockEntity.dropStackFromBagData(fallingBlock.blockData, serverLevel.registryAccess()));
            }
            // Break particles use the packed state, so the burst looks like a packed bag.
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(defaultBlockState().setValue(PACKED, true)));
            level.playSound(null, pos, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.8F, 0.75F);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents are released only when the block really changes to another block, not on a
        // state change such as PACKED, and only on the server when release is not suppressed.
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof UreaBagBlockEntity bag
                && !bag.shouldSuppressRelease()) {
            bag.releaseContents();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PACKED);
    }
}
