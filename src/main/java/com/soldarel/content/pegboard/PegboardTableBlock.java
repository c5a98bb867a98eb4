/*
 * Routes player uses of the table block to its PegboardTableBlockEntity. Board, iron and paper
 * items are skipped, so the game goes on to their own item use, and an empty hand falls through to
 * useWithoutItem. When the block is replaced by a different block, the entity's contents are
 * dropped before the entity itself is removed.
 */
package com.soldarel.content.pegboard;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The pegboard table: holds a board, a bead box and papers in its block entity, and hands every use to it. */
public class PegboardTableBlock extends BaseEntityBlock {
    public static final MapCodec<PegboardTableBlock> CODEC = simpleCodec(PegboardTableBlock::new);

    public PegboardTableBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new PegboardTableBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos,
            final Player player, final InteractionHand hand, final BlockHitResult hit) {
        // Boards, boxes, bags, papers and the iron work the table from their own useOn.
        if (stack.getItem() instanceof PegboardItem || stack.getItem() instanceof BeadIronItem
                || stack.getItem() instanceof BeadPatternPaper) {
            // SKIP_DEFAULT_BLOCK_INTERACTION stops the game from calling useWithoutItem and lets
            // it continue to the held item's useOn, which is where these items act on the table.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // An empty hand passes on to the default interaction, so it reaches useWithoutItem below
        // rather than interact with an empty stack here.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Any other held item goes straight to the table entity. If the entity is missing, the
        // click passes on as though the table were not special.
        if (level.getBlockEntity(pos) instanceof PegboardTableBlockEntity table) {
            table.interact(player, hand, hit);
            return ItemInteractionResult.sidedSuccess(level.isClientSide());
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player,
            final BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof PegboardTableBlockEntity table) {
            // useWithoutItem receives no hand, so the main hand is assumed when the entity is
            // asked to interact.
            table.interact(player, InteractionHand.MAIN_HAND, hit);
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState,
            final boolean movedByPiston) {
        // The check is false when only the block state changes but the block stays the same, and
        // then the contents stay put. The drop must run before super.onRemove, which removes the
        // block entity and with it the stored components.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof PegboardTableBlockEntity table) {
            table.dropComponents();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
