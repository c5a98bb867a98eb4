/*
 * Grants timed drink perks and enforces them through server event handlers, keeping every timer in
 * one compound tag in the entity's persistent data under KEY. apply writes the timers when a drink
 * takes effect. The post-tick handler counts each one down once per game tick and fires the
 * end-of-perk effects. The damage, sleep and item-use handlers read the same tag to decide whether
 * to act. Sleep stays blocked while the caffeine timer is above zero, and death discards the whole
 * tag.
 */
package com.soldarel.content.drinkalias.effects;

import com.soldarel.content.drinkalias.DrinkAliasViews;
import com.soldarel.content.drinkalias.DrinkEndorsement;
import com.soldarel.content.drinkalias.DrinkEndorsementData;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class DrinkTimedPerks {
    public static final String KEY = "soldarel:drink_timed_perks";
    /**
     * Ticks in one in-game day; caffeine lasts this long, and the absorption from the poison
     * refund lasts half of it.
     */
    public static final int DAY = 24000;
    private DrinkTimedPerks() {}

    /**
     * When KEY is absent this returns a fresh empty tag that is not attached to the entity, so
     * writes to it only persist once it is put back, as apply does.
     */
    private static CompoundTag state(LivingEntity entity) {
        return entity.getPersistentData().getCompound(KEY);
    }

    /**
     * Both sleep handlers use this; any positive caffeine count blocks sleep, and an absent tag
     * reads as zero.
     */
    public static boolean preventsSleep(LivingEntity entity) {
        return state(entity).getInt("Caffeine") > 0;
    }

    private static void message(Player player) {
        player.displayClientMessage(Component.translatable("drinkalias.soldarel.caffeine_no_sleep"), true);
    }

    /**
     * Client calls return at once, so timers exist only on the server; perk names not checked
     * below have no effect here.
     */
    public static void apply(LivingEntity entity, List<String> perks) {
        if (entity.level().isClientSide()) return;
        CompoundTag tag = state(entity);
        if (perks.contains("outrun")) {
            MobEffectInstance extra = null;
            // Builds a chain of hidden speed effects from the inside out: the shown effect is
            // amplifier 9 for 20 ticks, and as each layer runs out the next takes over, with
            // amplifiers 7, 5, 3 and 1 ending at 40, 60, 80 and 100 ticks.
            for (int i = 4;i >= 0;i--)
                extra = new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 20 * (i + 1), 9 - i * 2, false, true, true, extra);
            entity.addEffect(extra);
            // Matches the 100-tick speed chain; when it runs out, tick applies the slowness crash.
            tag.putInt("Sprint", 100);
        }
        if (perks.contains("caffeine")) tag.putInt("Caffeine", DAY);
        if (perks.contains("fall_king")) tag.putInt("Fall", 100);
        // Adds 10 food points with saturation modifier 0.5, for players only.
        if (perks.contains("empty_fort") && entity instanceof Player player) player.getFoodData().eat(10, .5f);
        if (perks.contains("academic_poison")) {
            entity.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 2));
            // Same length as the poison effect; poison damage taken while this is positive is
            // tallied in PoisonLost.
            tag.putInt("Poison", 100);
        }
        if (!tag.isEmpty()) {
            // If the tick handler later runs with the same tickCount it skips the entity, so
            // freshly set timers are not shortened on the tick they were granted.
            tag.putInt("LastTick", entity.tickCount);
            entity.getPersistentData().put(KEY, tag);
        }
    }

    /* Counts a timer down by one tick; returns true only on the tick it runs out. */
    private static boolean decrement(CompoundTag tag, String key) {
        int value = tag.getInt(key);
        // An absent key reads as 0, so a missing timer is ignored and never created.
        if (value <= 0) return false;
        // Removing the key rather than storing 0 lets tick drop the whole tag once every timer is
        // gone.
        if (value == 1) {
            tag.remove(key);
            return true;
        }
        tag.putInt(key, value - 1);
        return false;
    }

    /**
     * Recognises only the instance tick adds (amplifier 0, 220 ticks, ambient, no particles, no
     * icon), so night vision from another source with other settings is left alone.
     */
    private static boolean ourNightVision(MobEffectInstance effect) {
        return effect != null && effect.getAmplifier() == 0 && effect.getDuration() <= 220 &&
                effect.isAmbient() && !effect.isVisible() && !effect.showIcon();
    }

    private static void clearNightVision(LivingEntity entity, CompoundTag tag) {
        // The flag is dropped whether or not the effect matched.
        if (tag.getBoolean("NightVision") && ourNightVision(entity.getEffect(MobEffects.NIGHT_VISION)))
            entity.removeEffect(MobEffects.NIGHT_VISION);
        tag.remove("NightVision");
    }

    /* Advances the timed perks once per tick on the server and drops the state once only LastTick is left. */
    @SubscribeEvent public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide()
                || !entity.getPersistentData().contains(KEY)) return;
        CompoundTag tag = state(entity);
        // Guards against running twice in one entity tick, including the tick in which apply
        // stamped LastTick.
        if (tag.getInt("LastTick") == entity.tickCount) return;
        tag.putInt("LastTick", entity.tickCount);
        // Sprint has ended: slowness at amplifier 9 for 40 ticks.
        if (decrement(tag, "Sprint")) entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 9));
        decrement(tag, "Fall");
        // Checked first so entities without caffeine skip the whole waking and night vision block.
        if (tag.getInt("Caffeine") > 0) {
            // On the last caffeine tick only this class's own night vision is removed; on the
            // other ticks the entity is woken and night vision is kept up at night.
            if (decrement(tag, "Caffeine")) clearNightVision(entity, tag);
            else {
                if (entity.isSleeping()) {
                    // Server players leave the bed through stopSleepInBed(true, true); other
                    // living entities use plain stopSleeping.
                    if (entity instanceof ServerPlayer player) player.stopSleepInBed(true, true);
                    else entity.stopSleeping();
                }
                if (entity.level().isNight()) {
                    MobEffectInstance current = entity.getEffect(MobEffects.NIGHT_VISION);
                    // Takes over only when there is no night vision or the current one is this
                    // class's own; a foreign effect clears the flag so it is not removed later.
                    if (current == null || (tag.getBoolean("NightVision") && ourNightVision(current))) {
                        // Refreshing back to 220 once it falls below 210 keeps the remaining
                        // duration within the 220 bound that ourNightVision checks.
                        if (current == null || current.getDuration() < 210)
                            entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 220, 0, true, false, false));
                        tag.putBoolean("NightVision", true);
                    } else tag.remove("NightVision");
                } else clearNightVision(entity, tag);
            }
        }
        if (decrement(tag, "Poison")) {
            // PoisonLost is the poison damage summed by the poison handler, already capped at
            // 1024.
            float reduced = tag.getFloat("PoisonLost");
            tag.remove("PoisonLost");
            if (Float.isFinite(reduced) && reduced > 0 && entity.isAlive()) {
                // Absorption is raised to the lost amount but never lowered, up to 1024. Example:
                // 6 lost with 2 absorption gives target 6, then ceil(6/4) - 1 = 1, so amplifier 1,
                // whose 8-point ceiling holds the 6 points set next, for 12000 ticks.
                float target = Math.min(1024f, Math.max(entity.getAbsorptionAmount(), reduced));
                int amplifier = Math.clamp((int)Math.ceil(target / 4f) - 1, 0, 255);
                entity.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, DAY / 2, amplifier));
                entity.setAbsorptionAmount(target);
            }
        }
        // NightVision and PoisonLost also keep the tag alive; once only LastTick is left the KEY
        // entry is removed, and later tick calls return early.
        if (tag.getAllKeys().stream().allMatch(key -> key.equals("LastTick"))) entity.getPersistentData().remove(KEY);
    }

    /* True when an entity at full health tries to drink something carrying the empty_fort perk. */
    private static boolean fullHealthDrink(LivingEntity entity, ItemStack stack) {
        // Only entities at full health holding an item DrinkEligibility accepts are blocked.
        if (entity.getHealth() < entity.getMaxHealth() || !DrinkEligibility.isDrink(stack)) return false;
        // The client decides from the view data for the stack and the server from the active
        // endorsement profile, so each side checks with its own data.
        if (entity.level().isClientSide()) {
            DrinkAliasViews.View view = DrinkAliasViews.get(stack);
            return view != null && view.online() && view.perks().contains("empty_fort");
        }
        DrinkEndorsementData.Profile profile = DrinkEndorsement.active(entity.level(), stack);
        return profile != null && profile.perks.contains("empty_fort");
    }

    /**
     * HIGH priority cancels the use before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void start(LivingEntityUseItemEvent.Start event) {
        if (fullHealthDrink(event.getEntity(), event.getItem())) {
            event.setCanceled(true);
            if (event.getEntity() instanceof Player player)
                player.displayClientMessage(Component.translatable("drinkalias.soldarel.perk.empty_fort.desc"), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH) public static void rightClick(PlayerInteractEvent.RightClickItem event) {
        if (fullHealthDrink(event.getEntity(), event.getItemStack())) {
            event.setCanceled(true);
            // Cancelling with FAIL stops the right-click from starting the drink at all.
            event.setCancellationResult(InteractionResult.FAIL);
            event.getEntity().displayClientMessage(Component.translatable("drinkalias.soldarel.perk.empty_fort.desc"), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH) public static void useTick(LivingEntityUseItemEvent.Tick event) {
        // Covers a use already under way, such as health reaching full mid-drink: the tick is
        // cancelled and the use is stopped.
        if (fullHealthDrink(event.getEntity(), event.getItem())) {
            event.setCanceled(true);
            event.getEntity().stopUsingItem();
        }
    }

    /* Fall King: the fall damage is cancelled and dealt to living entities within five blocks instead. */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void fall(LivingDamageEvent.Pre event) {
        LivingEntity entity = event.getEntity();
        float amount = event.getNewDamage();
        // At LOWEST priority, amount is the damage after other listeners have changed it; zero,
        // negative or non-finite amounts are left untouched.
        if (entity.level().isClientSide() || state(entity).getInt("Fall") <= 0
                || !event.getSource().is(DamageTypeTags.IS_FALL) || !Float.isFinite(amount) || amount <= 0) return;
        event.setNewDamage(0);
        // The redirected damage is credited to the faller, as a player attack or a mob attack.
        DamageSource source = entity instanceof Player player ? entity.damageSources().playerAttack(player)
                : entity.damageSources().mobAttack(entity);
        // The box inflated by 5 is narrowed to a sphere by distance squared at most 25, and each
        // victim takes the full fall amount, not a share.
        for (LivingEntity victim : entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(5),
                target -> target != entity && target.isAlive() && !target.isSpectator()
                        && target.distanceToSqr(entity) <= 25))
            victim.hurt(source, amount);
    }

    /* Records the poison damage actually taken; once the poison timer ends it is handed back as absorption. */
    @SubscribeEvent public static void poison(LivingDamageEvent.Post event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || state(entity).getInt("Poison") <= 0
                || !event.getSource().is(NeoForgeMod.POISON_DAMAGE)) return;
        // The Post event carries the damage actually applied after reductions.
        float amount = event.getNewDamage();
        if (Float.isFinite(amount) && amount > 0) {
            CompoundTag tag = state(entity);
            // Summed across hits and capped at 1024, the same cap tick applies.
            tag.putFloat("PoisonLost", Math.min(1024f, tag.getFloat("PoisonLost") + amount));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) public static void sleep(CanPlayerSleepEvent event) {
        if (preventsSleep(event.getEntity())) {
            // LOWEST priority lets this problem replace whatever earlier listeners set.
            event.setProblem(Player.BedSleepingProblem.NOT_POSSIBLE_NOW);
            message(event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) public static void continuing(CanContinueSleepingEvent event) {
        // Ends sleep for a player already in bed while caffeine is active, alongside the tick
        // handler's own wake-up.
        if (preventsSleep(event.getEntity())) event.setContinueSleeping(false);
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) {
        // Clears every timer so none carries past death.
        if (!event.getEntity().level().isClientSide()) event.getEntity().getPersistentData().remove(KEY);
    }
}
