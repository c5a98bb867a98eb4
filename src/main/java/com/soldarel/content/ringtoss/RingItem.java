/*
 * A throwable ring item. Using it starts a bow-style charge, and releasing it on the server spawns
 * a ThrownRing carrying a one-item copy of the stack, whose speed grows with how long it was held.
 * A short cooldown then blocks both starting and releasing another throw. The tooltip shows the
 * park name stored through RingData, and Loyalty is the only enchantment it supports.
 */
package com.soldarel.content.ringtoss;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

public final class RingItem extends Item {
    public RingItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);
        String park = RingData.parkName(stack);
        if (park != null) lines.add(Component.translatable("tooltip.soldarel.park.origin", park.isBlank()
                ? Component.translatable("gui.soldarel.park.unnamed") : Component.literal(park))
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Spectators and cooled-down players get fail, which starts no charge.
        if (player.isSpectator() || player.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // A very long use duration means the charge never ends by itself; releaseUsing works out
        // the held time from what remains.
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    /**
     * Converts held ticks to a power from 0 to 1. The ticks are clamped to seconds t in 0..1, then
     * (t*t + 2t)/3 is applied: 10 ticks gives (0.25 + 1) / 3, about 0.417, and 20 or more ticks
     * gives 1.
     */
    public static float chargePower(int heldTicks) {
        float value = Mth.clamp(heldTicks / 20.0F, 0.0F, 1.0F);
        return (value * value + value * 2.0F) / 3.0F;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
        if (!(level instanceof ServerLevel server) || !(user instanceof Player player) || player.isSpectator()
                || !player.isAlive() || stack.isEmpty() || player.getCooldowns().isOnCooldown(this)) return;
        // Held ticks equal the full duration minus the ticks still remaining, for example 72000 -
        // 71985 = 15.
        int held = getUseDuration(stack, user) - remaining;
        // Taps shorter than 2 ticks throw nothing and keep the item.
        if (held < 2) return;
        float power = chargePower(held);
        ThrownRing ring = new ThrownRing(server, player, stack.copyWithCount(1));
        // The -3 offset tilts the aim slightly upward. Speed runs from 0.45 at no charge to 2.0 at
        // full charge, with 0.3 inaccuracy.
        ring.shootFromRotation(player, player.getXRot(), player.getYRot(), -3.0F, 0.45F + power * 1.55F, 0.3F);
        // If the world refuses the entity, nothing is consumed and no cooldown starts.
        if (!server.addFreshEntity(ring)) return;
        stack.shrink(1);
        // A 6-tick cooldown applies to every RingItem colour, because the cooldown is keyed on
        // this item instance.
        player.getCooldowns().addCooldown(this, 6);
        player.awardStat(Stats.ITEM_USED.get(this));
        // The pitch falls from 1.3 to 1.1 as power rises.
        server.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WITCH_THROW,
                SoundSource.PLAYERS, 0.6F, 1.3F - power * 0.2F);
    }

    @Override
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        // Loyalty is the only enchantment accepted here.
        return enchantment.is(Enchantments.LOYALTY);
    }
}
