/*
 * Makes a chain block that holds at most one armour piece in a HangerChainBlockEntity. Using a
 * head, chest, leg or foot ArmorItem on an empty hanger moves one item in, an empty-handed use
 * gives it back, and replacing the block with another drops it. The AXIS state records which
 * horizontal axis the piece faces. It is set from the placer's facing and swapped on quarter-turn
 * rotations. The block entity ticks only on the server, and the hanging and taking also happen
 * only there, while the client just reports success.
 */
package com.soldarel.content;

import com.mojang.serialization.MapCodec;
import com.soldarel.Soldarel;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/** A chain with a clothes hanger: hangs one armour piece, which the rain slowly mends (see HangerChainBlockEntity). */
public class HangerChainBlock extends BaseEntityBlock {
    public static final MapCodec<HangerChainBlock> CODEC = simpleCodec(HangerChainBlock::new);
    /** The horizontal axis the hung armour faces along. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public HangerChainBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Z));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HangerChainBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client. On the server, there is one only for the registered hanger
        // block entity type.
        return level.isClientSide() ? null
                : createTickerHelper(type, Soldarel.HANGER_CHAIN_BLOCK_ENTITY.get(), HangerChainBlockEntity::serverTick);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The armour faces along the axis the placer looks along. For example, facing north or
        // south gives Z.
        return defaultBlockState().setValue(AXIS, context.getHorizontalDirection().getAxis());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // A quarter turn either way swaps X and Z. A half turn or no turn leaves the axis as it
        // was, since an axis has no direction.
        if (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90) {
            return state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }
        return state;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        // Falls through if the item cannot hang, the block entity is missing or a piece already
        // hangs. On an occupied hanger, useWithoutItem then runs and hands the piece back, even to
        // a player holding armour.
        if (!canHang(stack) || !(level.getBlockEntity(pos) instanceof HangerChainBlockEntity hanger) || !hanger.getArmor().isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide()) {
            hanger.setArmor(stack);
            // consume takes one item from the stack, except for players in creative mode.
            stack.consume(1, player);
            level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_GENERIC.value(), SoundSource.BLOCKS, 0.8F, 1.0F);
        }
        // Gives SUCCESS on the client and CONSUME on the server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof HangerChainBlockEntity hanger) || hanger.getArmor().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            // takeArmor empties the hanger. If the inventory has no room, the piece is dropped at
            // the player.
            ItemStack armor = hanger.takeArmor();
            if (!player.getInventory().add(armor)) {
                player.drop(armor, false);
            }
            // The same sound as hanging, at pitch 0.8 instead of 1.0.
            level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_GENERIC.value(), SoundSource.BLOCKS, 0.8F, 0.8F);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Drops only when the block turns into a different block, not on a state change such as
        // AXIS. A copy is dropped at the block centre. This must run before super.onRemove, which
        // removes the block entity.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof HangerChainBlockEntity hanger
                && !hanger.getArmor().isEmpty()) {
            Containers.dropItemStack(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, hanger.getArmor().copy());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    // Only worn armour pieces hang (the renderer draws them on an armour-stand model).
    private static boolean canHang(ItemStack stack) {
        // Any item that is not an ArmorItem is refused, including an empty stack, which holds air.
        // Among ArmorItems, only the four body slots pass.
        if (!(stack.getItem() instanceof ArmorItem armor)) {
            return false;
        }
        EquipmentSlot slot = armor.getEquipmentSlot();
        return slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
    }
}
