/*
 * Routes a pillow's right-click three ways. On a bed block, unless the player sneaks, placement
 * goes to PillowManager, and one pillow is used up only if that placement succeeds. Anywhere else
 * the pillow is placed as an ordinary block. On a sleeping target the server asks PillowManager to
 * start smothering, and the very long use duration keeps the item in use while the button is held.
 * The melee bonus depends on whether the attacker's main-hand item holds a brick according to
 * PillowCuttingRecipe.
 */
package com.soldarel.content;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * A pillow of one colour. It is placed as a pillow block, laid on the head of a bed, or pressed on a sleeper's
 * face: smothering lasts while use is held (PillowManager ticks it). A brick sewn in hits harder.
 */
public class PillowItem extends BlockItem
{
    private static final float BRICK_DAMAGE_BONUS = 4.0F;

    public PillowItem(final Block block, final Properties properties)
    {
        super(block, properties);
    }

    public PillowBlock.PillowColor color()
    {
        return ((PillowBlock) getBlock()).color();
    }

    @Override
    public InteractionResult useOn(final UseOnContext context)
    {
        final Level level = context.getLevel();
        final BlockPos pos = context.getClickedPos();
        final Player player = context.getPlayer();
        // With no player, while sneaking, or when the clicked block is not a bed, the normal block
        // placement runs, so a sneaking click on a bed places a pillow block instead.
        if (player == null || player.isShiftKeyDown() || !PillowManager.isBed(level.getBlockState(pos)))
        {
            return super.useOn(context);
        }
        // The client only reports success; placing the pillow and taking it from the stack happen
        // on the server.
        if (level.isClientSide())
        {
            return InteractionResult.SUCCESS;
        }
        final ItemStack stack = context.getItemInHand();
        if (!PillowManager.placePillowOnBed(level, pos, player, color(), stack))
        {
            return InteractionResult.FAIL;
        }
        // The pillow leaves the stack only after placePillowOnBed returned true; a refused
        // placement keeps it and returns FAIL.
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult interactLivingEntity(final ItemStack stack, final Player player, final LivingEntity target, final InteractionHand hand)
    {
        if (!target.isSleeping())
        {
            return InteractionResult.PASS;
        }
        // Only the server starts smothering; if PillowManager refuses, PASS lets other
        // interactions run, while the client side always answers SUCCESS.
        if (player instanceof ServerPlayer serverPlayer)
        {
            return PillowManager.startSmothering(serverPlayer, target, hand) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        return InteractionResult.SUCCESS;
    }

    // Smothering needs the pillow to stay "in use" for as long as the player holds the button.
    @Override
    public int getUseDuration(final ItemStack stack, final LivingEntity entity)
    {
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(final ItemStack stack)
    {
        return UseAnim.BLOCK;
    }

    @Override
    public float getAttackDamageBonus(final Entity target, final float baseDamage, final DamageSource damageSource)
    {
        // Adds 4 on top of the base damage only when the entity dealing the hit directly is living
        // and its main-hand item has a brick; any other direct source gets 0.
        return damageSource.getDirectEntity() instanceof LivingEntity attacker && PillowCuttingRecipe.hasBrick(attacker.getMainHandItem())
            ? BRICK_DAMAGE_BONUS
            : 0.0F;
    }
}
