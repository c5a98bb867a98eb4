package com.soldarel.content;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A clothes hanger drawn like a bow. With arrows at hand it shoots them as a bow does; without, the hanger itself
 * flies (ThrownHanger) and lands on the head of whatever it hits.
 */
public class HangerItem extends BowItem {
    /**
     * Shots weaker than this are dropped with nothing thrown and nothing spent; with the bow power
     * curve, a 2-tick draw gives about 0.07 and fails, while a 3-tick draw gives about 0.11 and
     * throws.
     */
    private static final float MIN_POWER = 0.1F;
    private static final float THROW_SPEED = 1.5F;

    public HangerItem(Properties properties) {
        super(properties);
    }

    // Unlike a bow, the hanger can always be drawn: it is its own projectile.
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Only players can throw the hanger; other users get no effect.
        if (!(entity instanceof Player player)) {
            return;
        }
        // If any arrow is available, the hanger behaves exactly like a bow, arrow use included,
        // and never throws itself.
        if (!player.getProjectile(stack).isEmpty()) {
            super.releaseUsing(stack, level, entity, timeLeft);
            return;
        }

        // Draw ticks go through the bow power curve: 10 ticks gives t = 0.5 and power (0.25 + 1.0)
        // / 3 ≈ 0.42, and 20 ticks or more gives 1.0.
        float power = getPowerForTime(getUseDuration(stack, entity) - timeLeft);
        if (power < MIN_POWER) {
            return;
        }
        if (!level.isClientSide()) {
            // The entity carries a one-item copy, so the held stack is left for consume below to
            // shrink.
            ThrownHanger hanger = new ThrownHanger(level, player, stack.copyWithCount(1));
            // Players with infinite materials keep their stack, so their flying hanger must not
            // drop a second one.
            hanger.setDropsItem(!player.hasInfiniteMaterials());
            // Speed is power × 1.5, so a full draw flies at 1.5 and the lowest allowed draw at
            // about 0.15.
            hanger.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, power * THROW_SPEED, 1.0F);
            level.addFreshEntity(hanger);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS,
                    0.8F, 0.8F + power * 0.3F);
        }
        // The stat and the consume run on both sides so the client shows the stack shrink at once;
        // consume leaves the stack whole for infinite-material players.
        player.awardStat(Stats.ITEM_USED.get(this));
        stack.consume(1, player);
    }
}
