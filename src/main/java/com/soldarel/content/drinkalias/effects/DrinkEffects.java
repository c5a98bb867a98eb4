/*
 * Tracks server-side drink uses per entity and applies endorsement perks when a use finishes with
 * the stack that started it. start opens a session, and the last use tick (duration 1) re-samples
 * harmful effects and the exact stack. For pure or refill profiles that tick also opens a
 * transaction and a thread-local window, so item drops spawned in that game tick reach the
 * transaction. finish checks item, count, components and age, then applies effects, restores and
 * coupon charges. The native-tick hooks compare harmful-effect snapshots to flag drinks that add
 * negatives. Sessions end on stop, death, leaving the level, server stop or the post-tick sweep.
 */
package com.soldarel.content.drinkalias.effects;

import com.soldarel.content.drinkalias.DrinkEndorsement;
import com.soldarel.content.drinkalias.DrinkEndorsementContent;
import com.soldarel.content.drinkalias.DrinkEndorsementData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class DrinkEffects {
    /**
     * These cap open sessions and the harmful effects captured per snapshot. When USES already
     * holds 1024 entries, a new use is simply not tracked.
     */
    private static final int MAX_SESSIONS = 1024, MAX_EFFECTS = 128;
    /**
     * This is ten minutes at 20 ticks per second, 12000 ticks. A session older than this is not
     * applied at finish and is not kept by the post-tick sweep.
     */
    private static final long MAX_USE_TICKS = 20L * 60 * 10;
    /**
     * Weak keys let an entity that is garbage-collected lose its session without any removal
     * event. Only entities in a server level are ever inserted.
     */
    private static final Map<LivingEntity, Session> USES = new WeakHashMap<>();
    // Entity whose drink is finishing this tick; item drops spawned meanwhile are attributed to it.
    private static final ThreadLocal<WeakReference<LivingEntity>> FINISH_WINDOW = new ThreadLocal<>();
    private DrinkEffects() {}

    /**
     * Holds the state of one use: a one-item copy of the starting stack and its start tick, the
     * latest harmful-effect snapshot and the tick it was taken, the exact stack seen on the last
     * use tick, and an optional transaction for the pure or refill perks.
     */
    private static final class Session {
        final ItemStack start; final long started; NegativeSnapshot negatives;
        long sampled; ItemStack finalInput = ItemStack.EMPTY;
        NativeDrinkTransaction transaction;
        Session(LivingEntity entity, ItemStack input) {
            // started and sampled begin equal. tick later overwrites sampled, so spawned() can
            // require that a drop happens in the same game tick as the final sample.
            start = input.copyWithCount(1); started = sampled = entity.level().getGameTime();
            negatives = snapshot(entity);
        }
    }

    /**
     * LOWEST priority with receiveCanceled means this handler sees the final state after all other
     * listeners, including a cancellation.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void start(LivingEntityUseItemEvent.Start event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel)) return;
        // Any earlier session for this entity is discarded first, so a cancelled or non-drink use
        // never inherits a stale one.
        USES.remove(entity);
        int configuredDuration = event.getDuration();
        if (event.isCanceled() || configuredDuration <= 0) return;
        ItemStack stack = event.getItem();
        if (!DrinkEligibility.isDrink(stack)) return;
        // At the cap the use goes untracked. finish then finds no session, so no perks apply.
        if (USES.size() >= MAX_SESSIONS) return;
        USES.put(entity, new Session(entity, stack));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void tick(LivingEntityUseItemEvent.Tick event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel)) return;
        // A cancelled tick, or one with no time left, ends the session and closes the finish
        // window.
        if (event.isCanceled() || event.getDuration() <= 0) { USES.remove(entity); FINISH_WINDOW.remove(); return; }
        Session session = USES.get(entity);
        // Only the last tick (remaining duration 1) samples state; earlier ticks leave the session
        // as it was.
        if (session == null || event.getDuration() > 1) return;
        // Switching to a different item during the use abandons the session.
        if (!event.getItem().is(session.start.getItem())) { USES.remove(entity); return; }
        session.negatives = snapshot(entity); session.sampled = entity.level().getGameTime();
        // This is a full copy, count included, so finish can reject a stack that changed between
        // the final tick and completion.
        session.finalInput = event.getItem().copy();
        DrinkEndorsementData.Profile preflightProfile = DrinkEndorsement.active(entity.level(), event.getItem());
        // The transaction and the finish window exist only for profiles with pure or refill, the
        // two perks that call restore in finish.
        if (preflightProfile != null && (preflightProfile.perks.contains("pure") || preflightProfile.perks.contains("refill"))) {
            session.transaction = new NativeDrinkTransaction(entity);
            FINISH_WINDOW.set(new WeakReference<>(entity));
        } else FINISH_WINDOW.remove();
    }

    /**
     * Passes an item entity joining the level to the open transaction. This happens only while the
     * finish window names an entity in the same level whose session was sampled in this same game
     * tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void spawned(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ItemEntity drop)) return;
        WeakReference<LivingEntity> reference = FINISH_WINDOW.get();
        LivingEntity entity = reference == null ? null : reference.get();
        // The weak reference may already be cleared, and a drop in another level is not
        // attributed.
        if (entity == null || entity.level() != event.getLevel()) return;
        Session session = USES.get(entity);
        if (session != null && session.transaction != null && session.sampled == entity.level().getGameTime()) session.transaction.dropped(drop);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finish(LivingEntityUseItemEvent.Finish event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Closing the window first means drops spawned by the perks or restores below are not
        // passed to the transaction.
        FINISH_WINDOW.remove();
        // The session is removed whatever follows, so each use is applied at most once.
        Session session = USES.remove(entity);
        // Rejects an untracked use, a stack that is no longer a drink or is a different item, and
        // any use that ran past MAX_USE_TICKS.
        if (session == null || !DrinkEligibility.isDrink(event.getItem()) || !event.getItem().is(session.start.getItem())
            || level.getGameTime() - session.started > MAX_USE_TICKS) return;
        // When the final tick captured a stack, the finished item must match it in count and
        // components. A use whose last tick was never sampled skips this check.
        if (!session.finalInput.isEmpty() && (session.finalInput.getCount() != event.getItem().getCount()
            || !ItemStack.isSameItemSameComponents(session.finalInput, event.getItem()))) return;
        DrinkEndorsement.find(level, event.getItem());
        DrinkEndorsementData.Profile profile = DrinkEndorsement.active(level, event.getItem());
        // For a stack marked as a half portion, the mark is cleared on the result when the result
        // is the same item with the same count. For example, a 1-count drink leaving a 1-count
        // result of that item qualifies. A half portion also blocks the pure restore below.
        boolean preloadedHalf = DrinkPortions.half(event.getItem());
        if (preloadedHalf && event.getResultStack().is(event.getItem().getItem())
            && event.getItem().getCount() == event.getResultStack().getCount())
            DrinkPortions.setHalf(event.getResultStack(), false);
        boolean restored = false;
        // Pure restore is tried only for a full portion that has a transaction. Its outcome
        // decides whether refill may try later.
        if (profile != null && !preloadedHalf && profile.perks.contains("pure") && session.transaction != null)
            restored = session.transaction.restore(event, true);
        // Without an active profile, only the half-portion clearing above has taken effect.
        if (profile == null) return;
        List<String> perks = profile.perks;
        // Each fixed effect lasts 400 ticks (20 seconds) at amplifier 0.
        if (perks.contains("vigor")) entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 0));
        if (perks.contains("bread") && entity instanceof Player player) player.getFoodData().eat(2, 1f);
        if (perks.contains("protect")) entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 0));
        if (perks.contains("invert")) entity.addEffect(new MobEffectInstance(DrinkEndorsementContent.UPSIDE_DOWN, 400, 0));
        if (perks.contains("lucky")) lucky(entity);
        DrinkTimedPerks.apply(entity, perks);
        // Refill gets one chance in ten (nextInt(10) == 0), and only if pure did not already
        // restore.
        if (!restored && perks.contains("refill") && session.transaction != null && entity.getRandom().nextInt(10) == 0)
            session.transaction.restore(event, false);
        // The online profile owner is credited when a player drinks, and when a mob drinks only
        // with mob_charge; extra_charge raises the amount from 1 to 2.
        if ((entity instanceof Player || perks.contains("mob_charge"))) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(profile.owner);
            if (owner != null) chargeOne(owner, perks.contains("extra_charge") ? 2 : 1);
        }
    }

    /**
     * Adds charge to the first slot holding a single plus-state coupon below 30 charge, then marks
     * the inventory changed and syncs the open menu. Later coupons stay untouched, and with no
     * qualifying coupon nothing happens.
     */
    private static void chargeOne(ServerPlayer owner, int amount) {
        Inventory inventory = owner.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.is(DrinkEndorsementContent.COUPON.get()) || stack.getCount() != 1 || !CouponState.isPlus(stack)
                || CouponState.charge(stack) >= 30) continue;
            CouponState.addCharge(stack, amount); inventory.setChanged();
            owner.containerMenu.broadcastChanges(); return;
        }
    }

    // Reservoir-samples two lasting beneficial effects from the registry.
    private static void lucky(LivingEntity entity) {
        // seen counts the eligible effects so far. Once two are held, the k-th eligible effect
        // replaces a random slot with probability 2/k; for example, the 4th goes in when
        // nextInt(4) returns 0 or 1.
        ArrayList<Holder<MobEffect>> chosen = new ArrayList<>(2); int seen = 0;
        for (Holder.Reference<MobEffect> holder : BuiltInRegistries.MOB_EFFECT.holders().toList()) {
            if (holder.value().getCategory() != MobEffectCategory.BENEFICIAL || holder.value().isInstantenous()) continue;
            seen++;
            if (chosen.size() < 2) {
                chosen.add(holder);
            } else {
                int slot = entity.getRandom().nextInt(seen);
                if (slot < chosen.size()) chosen.set(slot, holder);
            }
        }
        // Each chosen effect lasts 1200 ticks, one minute, at amplifier 0. Fewer than two are
        // applied only when the registry has fewer eligible effects.
        for (Holder<MobEffect> effect : chosen) entity.addEffect(new MobEffectInstance(effect, 1200, 0));
    }

    /**
     * complete is false when some harmful effect could not be recorded. compareNegatives then
     * reports nothing rather than treat that effect as new.
     */
    private record NegativeSnapshot(Map<Holder<MobEffect>, CompoundTag> effects, boolean complete) {}

    /**
     * Returns a snapshot, typed as Object, for a tracked drink on the server, and null otherwise.
     * The value is meant for afterNativeTick, which ignores anything that is not a snapshot.
     */
    public static Object beforeNativeTick(LivingEntity entity, ItemStack stack) {
        return entity.level() instanceof ServerLevel && USES.containsKey(entity) && DrinkEligibility.isDrink(stack)
            ? snapshot(entity) : null;
    }

    /**
     * When a native tick added or strengthened a harmful effect, the stack is noted in saved data.
     * If its profile was not yet marked negative, the online owner is also notified. With cleanse
     * active, compareNegatives also reverts the change.
     */
    public static void afterNativeTick(LivingEntity entity, ItemStack stack, Object before) {
        if (!(before instanceof NegativeSnapshot baseline) || !(entity.level() instanceof ServerLevel level)) return;
        DrinkEndorsementData.Profile active = DrinkEndorsement.active(level, stack);
        boolean newNegative = compareNegatives(entity, baseline, 0L, active != null && active.perks.contains("cleanse"));
        DrinkEndorsementData data = DrinkEndorsementData.get(level);
        DrinkEndorsementData.Profile profile = DrinkEndorsement.find(level, stack);
        if (newNegative) {
            boolean newlyDetected = profile != null && !profile.negativeKnown;
            data.noteNativeNegative(stack);
            if (newlyDetected) {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(profile.owner);
                if (owner != null) DrinkEndorsement.changed(owner);
            }
        }
    }

    /**
     * Saves each harmful effect to NBT under a 64 KiB total budget. Any single tag over 8192
     * bytes, or over what remains of the budget, is rejected; a rejection or reaching MAX_EFFECTS
     * marks the snapshot incomplete.
     */
    private static NegativeSnapshot snapshot(LivingEntity entity) {
        HashMap<Holder<MobEffect>, CompoundTag> values = new HashMap<>();
        int bytes = 64 * 1024; boolean complete = true;
        for (MobEffectInstance effect : entity.getActiveEffects()) {
            if (effect.getEffect().value().getCategory() != MobEffectCategory.HARMFUL) continue;
            if (values.size() >= MAX_EFFECTS) { complete = false; break; }
            Tag saved = effect.save();
            // An oversized entry is skipped rather than ending the loop, so smaller effects after
            // it can still be recorded.
            if (!(saved instanceof CompoundTag tag) || saved.sizeInBytes() > Math.min(8192, bytes)) { complete = false; continue; }
            bytes -= saved.sizeInBytes(); values.put(effect.getEffect(), tag);
        }
        return new NegativeSnapshot(values, complete);
    }

    /**
     * An effect counts when it had no baseline or its aged baseline reached zero duration, when
     * its amplifier rose, or when a finite baseline at equal amplifier became infinite or longer.
     * For example, poison 0 for 100 ticks becoming poison 0 for 150 ticks counts; an infinite
     * baseline is never exceeded at equal amplifier.
     */
    private static boolean compareNegatives(LivingEntity entity, NegativeSnapshot before, long elapsed, boolean cleanse) {
        if (!before.complete()) return false;
        boolean stronger = false;
        // Iterates over a copy because cleanse removes and re-adds effects inside the loop.
        for (MobEffectInstance after : new ArrayList<>(entity.getActiveEffects())) {
            if (after.getEffect().value().getCategory() != MobEffectCategory.HARMFUL) continue;
            CompoundTag old = before.effects().get(after.getEffect());
            MobEffectInstance base = null;
            if (old != null) {
                CompoundTag aged = old.copy(); age(aged, elapsed, 0);
                base = MobEffectInstance.load(aged);
                if (base != null && base.getDuration() == 0) base = null;
            }
            boolean newOrStronger = base == null || after.getAmplifier() > base.getAmplifier()
                || after.getAmplifier() == base.getAmplifier() && !base.isInfiniteDuration()
                && (after.isInfiniteDuration() || after.getDuration() > base.getDuration());
            if (!newOrStronger) continue;
            stronger = true;
            // Cleanse removes the new effect and, when a baseline existed, puts that baseline
            // instance back.
            if (cleanse && entity.removeEffect(after.getEffect()) && base != null) entity.addEffect(base);
        }
        return stronger;
    }

    /**
     * Subtracts elapsed from non-negative durations, flooring at 0. Negative, infinite durations
     * are left as they are. It recurses into hidden_effect compounds (NBT type 10) up to 16 levels
     * deep.
     */
    private static void age(CompoundTag effect, long elapsed, int depth) {
        if (effect.getInt("duration") >= 0)
            effect.putInt("duration", (int) Math.max(0, effect.getInt("duration") - elapsed));
        if (depth < 16 && effect.contains("hidden_effect", 10))
            age(effect.getCompound("hidden_effect"), elapsed, depth + 1);
    }

    /**
     * Together with the next two handlers, this ends sessions when a use stops, when the entity
     * dies and when it leaves its level.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void stop(LivingEntityUseItemEvent.Stop event) {
        if (!event.getEntity().level().isClientSide()) USES.remove(event.getEntity());
    }
    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (!event.getEntity().level().isClientSide()) USES.remove(event.getEntity());
    }
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide()) USES.remove(event.getEntity());
    }
    /**
     * Server shutdown clears all sessions and this thread's finish window.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { USES.clear(); FINISH_WINDOW.remove(); }
    /**
     * After each server tick the finish window closes, so it never outlives the tick that opened
     * it. Sessions are swept for removed entities, entities no longer using an item, and uses past
     * MAX_USE_TICKS.
     */
    @SubscribeEvent public static void postTick(ServerTickEvent.Post event) {
        FINISH_WINDOW.remove(); USES.entrySet().removeIf(entry -> entry.getKey().isRemoved()
            || !entry.getKey().isUsingItem() || entry.getKey().level().getGameTime() - entry.getValue().started > MAX_USE_TICKS);
    }
}
