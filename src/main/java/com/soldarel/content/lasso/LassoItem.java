/*
 * A lasso item whose use stays open until release, with no use animation, and whose server-side
 * behaviour runs through LassoManager state kept per player. Pressing use either begins untying a
 * bound entity the player is looking at, or cancels any untie and starts reeling the player's
 * active ThrownLasso. Releasing cancels a pending untie, stops reeling, or throws a new loop whose
 * power comes from how long use was held. Each inventory tick renews the token on other stacks
 * that match the active loop, and fast-recalls the loop once its source stack is in neither hand.
 */
package com.soldarel.content.lasso;

import com.soldarel.content.ringtoss.RingItem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class LassoItem extends Item {
    /**
     * Stored and returned by color(); nothing else in this class reads it.
     */
    private final int color;

    public LassoItem(Item.Properties properties, int color) {
        super(properties);
        this.color = color;
    }

    public int color() {
        return color;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // A duration of 72,000 ticks keeps use open until the player lets go; releaseUsing takes
        // the held time as this value minus remaining.
        return 72_000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A spectator, a player LassoManager reports as bound, or a lasso on cooldown gets a fail
        // result, and no use is started.
        if (player.isSpectator() || LassoManager.isBound(player) || player.getCooldowns().isOnCooldown(this))
            return InteractionResultHolder.fail(stack);
        if (!level.isClientSide) {
            LassoManager.ensureToken(stack);
            LivingEntity bound = LassoManager.lookBound(player);
            // An untie starts only for a bound entity found by lookBound; otherwise any pending
            // untie is cancelled first, so one press never both unties and reels.
            if (bound != null) LassoManager.beginUntie(player, bound, hand);
            else {
                LassoManager.cancelUntie(player);
                ThrownLasso active = LassoManager.active(player);
                if (active != null) active.startReeling(player);
            }
        }
        // Use is started on both sides even when the server did nothing, so that letting go later
        // reaches releaseUsing and can throw.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                  InteractionHand hand) {
        // Targets that are not bound pass to the default interaction; the client reports success
        // without asking LassoManager, and only the server can turn a failed untie into FAIL.
        if (!LassoManager.isBound(target)) return InteractionResult.PASS;
        if (!player.level().isClientSide && !LassoManager.beginUntie(player, target, hand))
            return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        if (!(user instanceof Player player) || level.isClientSide) return;
        // While an untie is running, each use tick advances it and reeling is left alone;
        // otherwise startReeling is called again every tick the button is held.
        if (LassoManager.untieActive(player)) {
            LassoManager.tickUntie(player);
            return;
        }
        ThrownLasso active = LassoManager.active(player);
        if (active != null) active.startReeling(player);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
        if (!(level instanceof ServerLevel serverLevel) || !(user instanceof Player player)
                || player.isSpectator() || LassoManager.isBound(player)) return;
        // Only one outcome per release, in this order: cancel an untie, then stop reeling, then
        // throw.
        if (LassoManager.cancelUntie(player)) return;
        ThrownLasso active = LassoManager.active(player);
        if (active != null) {
            active.stopReeling(player);
            return;
        }
        // A throw needs at least 3 ticks of holding: with remaining at 71,990 the held time is 10
        // and chargePower receives 10, while a release after 2 ticks does nothing.
        if (getUseDuration(stack, user) - remaining < 3 || player.getCooldowns().isOnCooldown(this)) return;
        LassoManager.throwLoop(serverLevel, player, stack,
                RingItem.chargePower(getUseDuration(stack, user) - remaining));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.isClientSide || !(entity instanceof Player player)) return;
        ThrownLasso active = LassoManager.active(player);
        if (active == null) return;
        ItemStack source = LassoManager.handle(player, active);
        // Another stack that matches the active loop has its token renewed and is not recalled
        // from.
        if (active.matches(stack) && stack != source) {
            LassoManager.renewToken(stack);
            return;
        }
        // The source stack still in the inventory but held in neither hand, for example after
        // switching hotbar slot, pulls the loop back at once.
        if (stack == source && player.getMainHandItem() != source && player.getOffhandItem() != source)
            active.fastRecall(player);
    }

    @Override
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        // Returning false stops the held lasso from breaking blocks on left-click.
        return false;
    }
}
