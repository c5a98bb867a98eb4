/*
 * Throws an energy can after a wind-up. Use is started without a time limit; on release, holding
 * for fewer than 8 ticks does nothing, otherwise the server spawns a ThrownEnergyCan from one copy
 * of the stack whose speed and sound pitch grow with hold time up to 20 ticks. The stat and the
 * stack shrink happen on both sides.
 */
package com.soldarel.content.energy;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/** A crystal (or fiery crystal) energy can: hold use to wind up, release to throw it; it bursts where it lands. */
public class CrystalCanItem extends Item {
    /**
     * Releasing earlier throws nothing and leaves the stack untouched.
     */
    public static final int MIN_THROW_TICKS = 8;
    public static final int MAX_CHARGE_TICKS = 20;

    public CrystalCanItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Long enough that use ends by release, not by timing out.
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) {
            return;
        }
        // timeLeft counts down from 72000, so the difference is the number of ticks held.
        int usedTicks = getUseDuration(stack, entity) - timeLeft;
        if (usedTicks < MIN_THROW_TICKS) {
            return;
        }
        // Same speed as the binoculars' aim preview: 0.8 to 2.0 over the first second.
        float charge = Mth.clamp(usedTicks / (float) MAX_CHARGE_TICKS, 0.0F, 1.0F);
        if (!level.isClientSide()) {
            // Only one item is thrown, copied from the stack before the stack shrinks.
            ThrownEnergyCan can = new ThrownEnergyCan(level, player, stack.copyWithCount(1));
            can.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 0.8F + charge * 1.2F, 1.0F);
            level.addFreshEntity(can);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SNOWBALL_THROW, SoundSource.PLAYERS,
                    0.6F, 0.7F + charge * 0.3F);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        // For a player with infinite materials consume leaves the stack unchanged.
        stack.consume(1, player);
    }
}
