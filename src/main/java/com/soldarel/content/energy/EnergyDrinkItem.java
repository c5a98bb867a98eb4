/*
 * Drinks one sip per 32-tick use. Finishing a sip applies the three effects on the server, then
 * advances the damage value that counts sips; once it reaches the item's max damage the whole
 * stack is replaced by an empty can. Players with infinite materials get the effects and the stat
 * but keep the stack unchanged.
 */
package com.soldarel.content.energy;

import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * A can of energy drink with three sips; its damage counts the sips taken (the water gun reads it the same way).
 * Each sip gives a minute of Speed, Haste and Strength II; the last one leaves an empty can.
 */
public class EnergyDrinkItem extends Item {
    private static final int SIP_TICKS = 32;
    private static final int EFFECT_TICKS = 1200;

    public EnergyDrinkItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return SIP_TICKS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.isClientSide()) {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, EFFECT_TICKS));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, EFFECT_TICKS));
            // Amplifier 1 gives level II; Speed and Haste use the default amplifier 0.
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, EFFECT_TICKS, 1));
        }
        if (entity instanceof Player player) {
            player.awardStat(Stats.ITEM_USED.get(this));
            // Returning early skips the sip counter, so the can never empties for these players.
            if (player.hasInfiniteMaterials()) {
                return stack;
            }
        }
        // With a max damage of 3: damage 0 becomes 1, 1 becomes 2, and at 2 the count reaches 3
        // and the empty can is returned.
        int sips = stack.getDamageValue() + 1;
        if (sips >= stack.getMaxDamage()) {
            return new ItemStack(EnergyContent.EMPTY_CAN.get());
        }
        stack.setDamageValue(sips);
        return stack;
    }
}
