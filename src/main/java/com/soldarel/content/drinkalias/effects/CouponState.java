/*
 * Keeps a coupon's plus flag and charge in a compound under KEY inside the stack's custom data,
 * and spends a full plus coupon as a totem of undying. Reads go through a copied tag and fall back
 * to false and 0 when nothing is stored; every write replaces the whole compound with both values.
 * rescue checks both hands, resets the charge instead of consuming the item, updates stats,
 * triggers and advancements, then sends the client a rescue packet whose icon is the player's
 * endorsed drink.
 */
package com.soldarel.content.drinkalias.effects;

import com.soldarel.content.drinkalias.DrinkAliasNetwork;
import com.soldarel.content.drinkalias.DrinkEndorsementContent;
import com.soldarel.content.drinkalias.DrinkEndorsementData;
import com.soldarel.content.drinkalias.DrinkMilestones;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.EffectCures;
import net.neoforged.neoforge.network.PacketDistributor;

/** Plus state, charge accounting and totem rescue for the endorsement coupon. */
public final class CouponState {

    public static final String KEY = "soldarel:drink_coupon";
    /**
     * Charge is kept within 0 to MAX_CHARGE on both read and write, and rescue needs exactly this
     * value.
     */
    public static final int MAX_CHARGE = 30;

    private CouponState() {
    }

    private static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getCompound(KEY);
    }

    public static boolean isPlus(ItemStack stack) {
        return !stack.isEmpty() && data(stack).getBoolean("Plus");
    }

    public static boolean isHalf(ItemStack stack) {
        return DrinkPortions.half(stack);
    }

    public static int charge(ItemStack stack) {
        // Clamping covers tags written outside write, e.g. a stored 45 reads as 30.
        return Math.clamp(data(stack).getInt("Charge"), 0, MAX_CHARGE);
    }

    public static void setPlus(ItemStack stack, boolean plus) {
        // Clearing plus also zeroes the charge; setting it keeps the current charge.
        write(stack, plus, plus ? charge(stack) : 0);
    }

    public static void setCharge(ItemStack stack, int charge) {
        write(stack, isPlus(stack), charge);
    }

    public static void addCharge(ItemStack stack, int amount) {
        // Adding in long avoids int overflow before clamping: 25 + Integer.MAX_VALUE gives 30, and
        // 10 + (-15) gives 0.
        setCharge(stack, (int) Math.clamp((long) charge(stack) + amount, 0L, MAX_CHARGE));
    }

    private static void write(ItemStack stack, boolean plus, int charge) {
        // Empty stacks are left untouched, which matches isPlus reporting false for them.
        if (stack.isEmpty()) {
            return;
        }

        CompoundTag state = new CompoundTag();
        state.putBoolean("Plus", plus);
        state.putInt("Charge", Math.clamp(charge, 0, MAX_CHARGE));
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.put(KEY, state));
    }

    /** Spends a fully charged plus coupon held in either hand as a totem of undying. */
    public static boolean rescue(LivingEntity entity, DamageSource source) {
        // Only runs on the server, and never against damage tagged as bypassing invulnerability.
        if (!(entity.level() instanceof ServerLevel level)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }

        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = entity.getItemInHand(hand);
            // A hand qualifies only with a single plus coupon at full charge; the NeoForge totem
            // hook is checked last and can cancel the rescue for that hand.
            if (!held.is(DrinkEndorsementContent.COUPON.get())
                    || held.getCount() != 1
                    || !isPlus(held)
                    || charge(held) != CouponState.MAX_CHARGE
                    || !CommonHooks.onLivingUseTotem(entity, source, held, hand)) {
                continue;
            }

            // The copy keeps the full-charge state for the stat and trigger calls after the charge
            // is reset.
            ItemStack used = held.copy();
            // The coupon stays in hand with 0 charge, so it cannot rescue again until it is
            // recharged to 30.
            setCharge(held, 0);

            entity.setHealth(1.0F);
            entity.removeEffectsCuredBy(EffectCures.PROTECTED_BY_TOTEM);
            // In ticks, regeneration II for 45 s, absorption II for 5 s and fire resistance for 40
            // s.
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
            entity.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));

            if (entity instanceof ServerPlayer player) {
                player.awardStat(net.minecraft.stats.Stats.ITEM_USED.get(Items.TOTEM_OF_UNDYING));
                player.awardStat(net.minecraft.stats.Stats.ITEM_USED.get(used.getItem()));
                CriteriaTriggers.USED_TOTEM.trigger(player, used);
                DrinkMilestones.rescued(player);
                player.gameEvent(net.minecraft.world.level.gameevent.GameEvent.ITEM_INTERACT_FINISH);
                // Marks the inventory changed and broadcasts the menu so the client sees the reset
                // charge.
                player.getInventory().setChanged();
                player.containerMenu.broadcastChanges();
            }

            level.broadcastEntityEvent(entity, (byte) 35);

            if (entity instanceof ServerPlayer player) {
                DrinkEndorsementData.Profile profile = DrinkEndorsementData.get(level)
                        .byPlayer(player.getUUID());
                ResourceLocation drink = profile == null ? null
                        : ResourceLocation.tryParse(profile.drink);
                // Falls back to the coupon icon when there is no profile, the drink id does not
                // parse, or it resolves to air.
                Item item = drink == null ? Items.AIR
                        : BuiltInRegistries.ITEM.get(drink);
                ItemStack icon = new ItemStack(item == Items.AIR
                        ? DrinkEndorsementContent.COUPON.get() : item);
                PacketDistributor.sendToPlayer(player, new DrinkAliasNetwork.Rescue(icon));
            }
            // Returning after the first qualifying hand means at most one coupon is spent per
            // rescue.
            return true;
        }
        return false;
    }
}
