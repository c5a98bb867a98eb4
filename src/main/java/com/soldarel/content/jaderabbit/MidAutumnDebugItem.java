package com.soldarel.content.jaderabbit;

import java.time.LocalDate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Creative or operator tool: used in the air it starts the festival night now; used on a rabbit high enough
 * it releases that rabbit to the moon, ignoring the game rule and the calendar.
 */
public final class MidAutumnDebugItem extends Item {
    public MidAutumnDebugItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client always reports success so the hand swings. On the server only a ServerPlayer
        // whose debugStart returns true succeeds; anything else fails.
        if (level.isClientSide() || player instanceof ServerPlayer server && MidAutumnEvent.debugStart(server))
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!(target instanceof Rabbit rabbit)) return InteractionResult.PASS;
        // The client answers SUCCESS for any rabbit without checking permission, and the server
        // then makes the real decision.
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;
        // Creative mode or permission level 2 is enough. The date passed is the server machine's
        // local date, not the in-game day.
        return player instanceof ServerPlayer server && (server.isCreative() || server.hasPermissions(2))
                && MidAutumnEvent.beginRelease(rabbit, server, LocalDate.now(), true)
                ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }
}
