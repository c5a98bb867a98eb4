/*
 * Keeps a water gun's shot count, energy flag, cursor and stored potion effects in the stack's
 * custom data and potion contents, and turns them into per-shot doses. refill adds a bottle or
 * drink and merges effect durations per effect and amplifier. While the gun is held in use,
 * onUseTick traces the jet each server tick and applies one dose to the target; consumeShot then
 * takes that dose out of the stock and removes one shot. After refill or consumeShot the stack
 * carries a mixture flag, so effects reads the stored totals instead of scaling base effects by
 * the cursor.
 */
package com.soldarel.content.watergun;

import com.soldarel.content.BinocularsHelmetTooltipComponent;
import com.soldarel.content.energy.EnergyContent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class WaterGunItem extends Item {
    /**
     * Three bottle loads, 3 × BOTTLE_SHOTS = 540; canRefill rejects a liquid once amount plus its
     * shots would exceed this.
     */
    public static final int CAPACITY = 540;
    /**
     * Shots per potion or full drink, and also the divisor that spreads one bottle's effect
     * duration across its shots.
     */
    public static final int BOTTLE_SHOTS = 180;

    private static final String KEY = "soldarel_watergun";

    public WaterGunItem(Properties properties) {
        super(properties);
    }

    /**
     * Returns a copy of the gun's sub-compound, so edits to it are not saved; a stack without it
     * yields an empty compound, which reads as zero shots and no energy.
     */
    public static CompoundTag state(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(KEY);
    }

    public static int amount(ItemStack stack) {
        // Clamped to 0..CAPACITY, so a missing or out-of-range stored value never gives negative
        // shots or more than 540.
        return Math.clamp(state(stack).getInt("amount"), 0, CAPACITY);
    }

    public static boolean energy(ItemStack stack) {
        return state(stack).getBoolean("energy");
    }

    /**
     * Edits a copy of the whole custom data and sets it back, so other keys in the sub-compound,
     * such as the mixture flag, are kept.
     */
    public static void write(ItemStack stack, int amount, boolean energy, int cursor) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag state = tag.getCompound(KEY);
        state.putInt("amount", amount);
        state.putBoolean("energy", energy);
        state.putInt("cursor", cursor);
        tag.put(KEY, state);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Accepts drinks with damage 0 to 2, plain water potions, and potions whose every effect is
     * non-instant with a finite positive duration; a single instant effect rejects the whole
     * bottle.
     */
    public static boolean validLiquid(ItemStack liquid) {
        if (liquid.is(EnergyContent.DRINK.get())) {
            return liquid.getDamageValue() < 3;
        }
        if (!liquid.is(Items.POTION)) {
            return false;
        }
        PotionContents contents = liquid.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        if (contents.is(Potions.WATER)) {
            return true;
        }
        if (!contents.hasEffects()) {
            return false;
        }
        // Instant, infinite or zero-length effects are rejected.
        for (MobEffectInstance effect : contents.getAllEffects()) {
            if (effect.getEffect().value().isInstantenous() || effect.isInfiniteDuration() || effect.getDuration() <= 0) {
                return false;
            }
        }
        return true;
    }

    public static int liquidShots(ItemStack liquid) {
        // Drinks give 60 shots per unused third, so damage 0 gives 180 and damage 2 gives 60;
        // every potion gives 180.
        return liquid.is(EnergyContent.DRINK.get()) ? (3 - liquid.getDamageValue()) * 60 : BOTTLE_SHOTS;
    }

    public static boolean canRefill(ItemStack gun, ItemStack liquid) {
        // Example: a gun at 400 shots cannot take a potion, since 400 + 180 = 580 > 540.
        return gun.is(EnergyContent.WATER_GUN.get())
                && validLiquid(liquid)
                && amount(gun) + liquidShots(liquid) <= CAPACITY;
    }

    /**
     * Groups durations so that the same effect at two amplifiers stays as two separate entries.
     */
    private record EffectKey(Holder<MobEffect> type, int amplifier) {
    }

    /**
     * Returns the effects still loaded. With the mixture flag set, the stored potion contents are
     * taken as totals. Otherwise energy guns use fixed 3600-tick base effects and other guns their
     * potion contents, and each effect is cut to the share of the shots that remain.
     */
    public static List<MobEffectInstance> effects(ItemStack gun) {
        if (amount(gun) <= 0) {
            return List.of();
        }
        if (state(gun).getBoolean("mixture")) {
            List<MobEffectInstance> result = new ArrayList<>();
            gun.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).getAllEffects().forEach(result::add);
            return result;
        }
        List<MobEffectInstance> base = new ArrayList<>();
        if (energy(gun)) {
            base.add(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3600));
            base.add(new MobEffectInstance(MobEffects.DIG_SPEED, 3600));
            base.add(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 3600, 1));
        } else {
            gun.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).getAllEffects().forEach(base::add);
        }
        // Pro-rated over the shots between cursor and cursor+amount.
        int offset = Math.floorMod(state(gun).getInt("cursor"), BOTTLE_SHOTS);
        List<MobEffectInstance> result = new ArrayList<>();
        for (MobEffectInstance effect : base) {
            // Example: duration 3600, cursor 0, 90 shots gives 3600 × 90 / 180 − 0 = 1800 ticks;
            // taking differences of floored products makes the slices for consecutive shots add up
            // to the whole duration.
            long ticks = (long) effect.getDuration() * (offset + amount(gun)) / BOTTLE_SHOTS
                    - (long) effect.getDuration() * offset / BOTTLE_SHOTS;
            if (ticks > 0) {
                result.add(new MobEffectInstance(effect.getEffect(), (int) Math.min(ticks, Integer.MAX_VALUE),
                        effect.getAmplifier()));
            }
        }
        return result;
    }

    /**
     * Stores the list as custom potion contents, or as plain water when it is empty, and flags the
     * stack so that effects reads these totals directly.
     */
    private static void setMixture(ItemStack gun, List<MobEffectInstance> effects) {
        gun.set(DataComponents.POTION_CONTENTS, effects.isEmpty()
                ? new PotionContents(Potions.WATER)
                : new PotionContents(Optional.empty(), Optional.empty(), effects));
        CompoundTag tag = gun.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.getCompound(KEY).putBoolean("mixture", true);
        gun.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static ItemStack refill(ItemStack gun, ItemStack liquid) {
        if (!canRefill(gun, liquid)) {
            return ItemStack.EMPTY;
        }
        // Works on a one-item copy, so neither input stack is changed.
        ItemStack result = gun.copyWithCount(1);
        // Stored and incoming effect durations, summed per effect type and amplifier.
        Map<EffectKey, Long> budgets = new LinkedHashMap<>();
        for (MobEffectInstance effect : effects(gun)) {
            budgets.merge(new EffectKey(effect.getEffect(), effect.getAmplifier()),
                    (long) effect.getDuration(), Long::sum);
        }
        List<MobEffectInstance> incoming = new ArrayList<>();
        boolean isEnergy = liquid.is(EnergyContent.DRINK.get());
        if (isEnergy) {
            // Twenty ticks per shot: a full drink gives 180 × 20 = 3600 ticks, the same as the
            // energy base duration in effects.
            int duration = liquidShots(liquid) * 20;
            incoming.add(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration));
            incoming.add(new MobEffectInstance(MobEffects.DIG_SPEED, duration));
            incoming.add(new MobEffectInstance(MobEffects.DAMAGE_BOOST, duration, 1));
        } else {
            liquid.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)
                    .getAllEffects().forEach(incoming::add);
        }
        for (MobEffectInstance effect : incoming) {
            budgets.merge(new EffectKey(effect.getEffect(), effect.getAmplifier()),
                    (long) effect.getDuration(), Long::sum);
        }
        List<MobEffectInstance> combined = new ArrayList<>();
        // The LinkedHashMap keeps stored effects first and new ones after; example: 1800 stored
        // ticks of speed plus 3600 incoming ticks give a single 5400-tick speed entry, and sums
        // beyond int range are capped.
        budgets.forEach((key, ticks) -> combined.add(new MobEffectInstance(key.type(),
                (int) Math.min(ticks, Integer.MAX_VALUE), key.amplifier())));
        // write runs before setMixture, which sets its flag inside the compound that write
        // creates. The energy flag is dropped when the gun was empty, and the cursor resets to 0
        // because the mixture totals need no offset.
        write(result, amount(gun) + liquidShots(liquid), isEnergy || amount(gun) > 0 && energy(gun), 0);
        setMixture(result, combined);
        return result;
    }

    // Effects that one shot applies to a hit target.
    public static List<MobEffectInstance> dose(ItemStack gun) {
        // Splits each stored duration evenly over the shots left with integer division: 3600 ticks
        // over 180 shots gives 20 per shot, and an effect with fewer ticks than shots gives 0 and
        // is left out.
        int shots = amount(gun);
        if (shots <= 0) {
            return List.of();
        }
        List<MobEffectInstance> result = new ArrayList<>();
        for (MobEffectInstance effect : effects(gun)) {
            int duration = effect.getDuration() / shots;
            if (duration > 0) {
                result.add(new MobEffectInstance(effect.getEffect(), duration, effect.getAmplifier()));
            }
        }
        return result;
    }

    /**
     * Removes exactly the share that dose hands out: at 3600 ticks and 180 shots, 3580 ticks
     * remain for 179 shots, so the next dose is again 20. An effect with fewer ticks than shots
     * loses nothing until the count falls to its duration.
     */
    public static void consumeShot(ItemStack gun) {
        int shots = amount(gun);
        if (shots <= 0) {
            return;
        }
        List<MobEffectInstance> remaining = new ArrayList<>();
        for (MobEffectInstance effect : effects(gun)) {
            int ticks = effect.getDuration() - effect.getDuration() / shots;
            if (ticks > 0) {
                remaining.add(new MobEffectInstance(effect.getEffect(), ticks, effect.getAmplifier()));
            }
        }
        write(gun, shots - 1, energy(gun), 0);
        setMixture(gun, remaining);
    }

    /**
     * Gives the slice of duration for a shot index within its bottle, using the same floored
     * differences as effects; duration 3600 and shot 0 give 20, and the 180 slices add up to the
     * duration.
     */
    public static int doseTicks(int duration, int shot) {
        int offset = Math.floorMod(shot, BOTTLE_SHOTS);
        return (int) ((long) duration * (offset + 1) / BOTTLE_SHOTS - (long) duration * offset / BOTTLE_SHOTS);
    }

    /**
     * Puts out fire and adds a hidden 60-tick drenched effect on every hit, then adds each dose. A
     * stronger or infinite effect already on the target is left alone, and a weaker one is
     * replaced by the dose alone, because current time is added only at an equal amplifier.
     */
    public static void applyJet(ItemStack gun, LivingEntity target, int cursor) {
        target.clearFire();
        target.addEffect(new MobEffectInstance(EnergyContent.DRENCHED, 60, 0, false, false, false));
        for (MobEffectInstance effect : dose(gun)) {
            int dose = effect.getDuration();
            if (dose <= 0) {
                continue;
            }
            MobEffectInstance current = target.getEffect(effect.getEffect());
            if (current != null && (current.isInfiniteDuration() || current.getAmplifier() > effect.getAmplifier())) {
                continue;
            }
            // Extend an equal-amplifier timer by the applied dose, cap at one day.
            long total = (long) dose + (current != null && current.getAmplifier() == effect.getAmplifier()
                    ? current.getDuration() : 0);
            // 20 × 60 × 60 × 24 = 1,728,000 ticks.
            target.addEffect(new MobEffectInstance(effect.getEffect(), (int) Math.min(total, 20 * 60 * 60 * 24),
                    effect.getAmplifier()));
        }
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public int getEnchantmentValue() {
        return 10;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Data changes on every tick of use would otherwise replay the equip animation; here it
        // plays only when the slot or the item changes.
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    public static boolean durabilityDue(int elapsedTicks) {
        // True for elapsed ticks 0, 20, 40 and so on, so durability drops once per second of
        // firing; negative values never match.
        return elapsedTicks >= 0 && elapsedTicks % 20 == 0;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // Long enough that firing lasts until onUseTick stops it.
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Refuses to start using an empty gun; otherwise use begins and onUseTick runs every tick.
        if (amount(stack) <= 0) {
            return InteractionResultHolder.fail(stack);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        // Shots, hits and durability are handled on the server only.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        int amount = amount(stack);
        if (amount <= 0) {
            user.stopUsingItem();
            return;
        }
        WaterJetTrace.Trace trace = WaterJetTrace.trace(user, 1.0F);
        // A player user hits another player only when allowed to harm them; non-player users and
        // non-player targets are always hit.
        if (trace.target() != null && (!(user instanceof Player owner)
                || !(trace.target() instanceof Player victim) || owner.canHarmPlayer(victim))) {
            applyJet(stack, trace.target(), 0);
        }
        if (trace.hit() && user.tickCount % 2 == 0) {
            // Particles appear every second tick, moved 0.04 back from the end toward the start of
            // the jet.
            Vec3 impact = trace.end().add(trace.start().subtract(trace.end()).normalize().scale(0.04));
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.WATER.defaultBlockState()),
                    impact.x, impact.y, impact.z, 4, 0.08, 0.08, 0.08, 0.08);
        }
        if (user.tickCount % 10 == 0) {
            level.playSound(null, user.blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.15F, 1.8F);
        }
        // Each tick of use costs one shot, whether or not anything was hit.
        consumeShot(stack);
        // Elapsed ticks are the use duration minus the remaining ticks.
        if (durabilityDue(getUseDuration(stack, user) - remaining)) {
            stack.hurtAndBreak(1, user, LivingEntity.getSlotForHand(user.getUsedItemHand()));
        }
        // amount was read before consumeShot, so 1 means the last shot was just fired; an empty
        // stack means the gun broke.
        if (amount == 1 || stack.isEmpty()) {
            user.stopUsingItem();
        }
    }

    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        // Empty guns show no image; energy guns show a drink beside a potion icon of the stored
        // effects, which falls back to plain water when none remain.
        if (amount(stack) <= 0) {
            return Optional.empty();
        }
        ItemStack icon = new ItemStack(Items.POTION);
        icon.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(), Optional.empty(), effects(stack)));
        if (effects(stack).isEmpty()) {
            icon.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
        }
        return Optional.of(new BinocularsHelmetTooltipComponent(energy(stack)
                ? List.of(new ItemStack(EnergyContent.DRINK.get()), icon)
                : List.of(icon)));
    }

    public static int liquidColor(ItemStack stack) {
        // Uses a fixed colour when no effects remain, and otherwise the blended colour of the
        // stored effects.
        List<MobEffectInstance> stored = effects(stack);
        return stored.isEmpty() ? 0x3f76e4 : new PotionContents(Optional.empty(), Optional.empty(), stored)
                .getColor();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.soldarel.watergun.amount", amount(stack), CAPACITY));
        // Each effect's level is shown as amplifier + 1, so amplifier 1 appears as 2.
        for (MobEffectInstance effect : effects(stack)) {
            tooltip.add(Component.translatable(effect.getDescriptionId())
                    .append(" " + (effect.getAmplifier() + 1))
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.literal("投稿者：").withStyle(ChatFormatting.GREEN)
                .append(Component.literal("@示例作者").withStyle(ChatFormatting.GOLD)));
    }
}
