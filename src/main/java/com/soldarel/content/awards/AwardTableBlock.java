/*
 * Opens the certificate-making menu when a player uses the block, whether or not an item is held.
 * On the server an AwardMenu is built for this position, and the position is also written into the
 * open buffer, which the client-side AwardMenu constructor reads back so both sides check the same
 * block.
 */
package com.soldarel.content.awards;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The award table: using it opens the {@link AwardMenu} for this position.
 */
public final class AwardTableBlock extends Block {

    /**
     * Built from the block properties alone, since the block keeps no extra state.
     */
    public static final MapCodec<AwardTableBlock> CODEC = simpleCodec(AwardTableBlock::new);

    public AwardTableBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /**
     * Only the server opens the menu; the client still reports success so the use is not passed
     * on, while spectators get PASS on both sides.
     */
    private InteractionResult open(Level level, BlockPos pos, Player player) {
        // Spectators cannot open the table.
        if (player.isSpectator()) return InteractionResult.PASS;
        if (player instanceof ServerPlayer server) {
            server.openMenu(
                    new SimpleMenuProvider((id, inventory, p) -> new AwardMenu(id, inventory, pos),
                            Component.translatable("block.soldarel.award_table")),
                    buffer -> buffer.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    // Both empty-handed and item-in-hand use open the menu.
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return open(level, pos, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = open(level, pos, player);
        // A PASS from open, that is a spectator, lets the default block interaction run instead of
        // consuming the click.
        return result.consumesAction() ? ItemInteractionResult.sidedSuccess(level.isClientSide) : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
}
