/*
 * Registers an iron-tier sword with attack bonus 3 and speed -2.4 plus a plain shell item, and
 * exposes static hooks for sword attacks and splash potions. During damage calculation of a fully
 * charged sword hit, enchantedDamage marks the target in a thread-local so baneTarget can
 * recognise it. landed applies the vermin effect for 10 ticks on hit. splash turns nearby dropped
 * iron swords into this sword when a splash potion carrying the vermin effect breaks.
 */
package com.soldarel.content.vermin;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class VerminSwordContent {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("soldarel");

    public static final DeferredItem<SwordItem> SWORD = ITEMS.registerItem("silverfish_sword",
            properties -> new SwordItem(Tiers.IRON, properties.attributes(
                    SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));

    public static final DeferredItem<Item> SHELL = ITEMS.registerItem("silverfish_shell", Item::new);

    /**
     * 10 ticks is half a second at 20 ticks per second.
     */
    public static final int VERMIN_HIT_TICKS = 10;

    /**
     * Holds the entity being damaged only while enchantedDamage evaluates its supplier; otherwise
     * unset.
     */
    private static final ThreadLocal<LivingEntity> BANE_TARGET = new ThreadLocal<>();

    /**
     * Must receive the mod event bus before registration runs, or neither item exists.
     */
    public static void init(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /**
     * A strength scale of at least 1.0 means the attack cooldown has fully recharged. Riptide spin
     * attacks are excluded, and player targets obey canHarmPlayer.
     */
    public static boolean charged(Player attacker, Entity target) {
        return attacker instanceof ServerPlayer && !attacker.isAutoSpinAttack()
                && attacker.getMainHandItem().is(SWORD)
                && attacker.getAttackStrengthScale(0.5f) >= 1.0f
                && target instanceof LivingEntity living && living.isAlive()
                && !living.isRemoved() && living != attacker
                && living.level() == attacker.level()
                && (!(living instanceof Player other) || attacker.canHarmPlayer(other));
    }

    /**
     * Uncharged hits compute damage unchanged. A charged hit marks the target only for the
     * supplier's duration, and any outer mark is restored afterwards.
     */
    public static float enchantedDamage(Player attacker, Entity target, Supplier<Float> original) {
        if (!charged(attacker, target)) {
            return original.get();
        }
        LivingEntity previous = BANE_TARGET.get();
        BANE_TARGET.set((LivingEntity) target);
        try {
            return original.get();
        } finally {
            if (previous == null) {
                BANE_TARGET.remove();
            } else {
                BANE_TARGET.set(previous);
            }
        }
    }

    /**
     * Compared by identity, so it is false whenever no charged calculation is in progress.
     */
    public static boolean baneTarget(LivingEntity entity) {
        return BANE_TARGET.get() == entity;
    }

    /**
     * Needs no charge; the attacker is recorded as the effect's source.
     */
    public static void landed(Player attacker, Entity target) {
        if (target instanceof LivingEntity victim && victim.isAlive() && !victim.isRemoved()
                && victim.level() == attacker.level()) {
            victim.addEffect(new MobEffectInstance(VerminContent.EFFECT, VERMIN_HIT_TICKS), attacker);
        }
    }

    public static void splash(ThrownPotion potion) {
        // Only the splash-potion item counts, so lingering potions do nothing. Server side only.
        if (potion.level().isClientSide || !potion.getItem().is(net.minecraft.world.item.Items.SPLASH_POTION)) {
            return;
        }
        PotionContents contents = potion.getItem().getOrDefault(
                DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        if (contents.is(Potions.WATER)) {
            return;
        }
        boolean vermin = false;
        // Any instance of the vermin effect with positive or infinite duration qualifies.
        for (MobEffectInstance effect : contents.getAllEffects()) {
            if (effect.getEffect().equals(VerminContent.EFFECT)
                    && (effect.isInfiniteDuration() || effect.getDuration() > 0)) {
                vermin = true;
                break;
            }
        }
        if (!vermin) {
            return;
        }
        // The box only narrows the search; the squared-distance check below keeps items within 4
        // blocks of the potion.
        for (ItemEntity item : potion.level().getEntitiesOfClass(ItemEntity.class,
                potion.getBoundingBox().inflate(4, 2, 4))) {
            if (item.isAlive() && !item.isRemoved()
                    && item.getItem().is(net.minecraft.world.item.Items.IRON_SWORD)
                    && potion.distanceToSqr(item) < 16) {
                // transmuteCopy keeps the stack's count and data components on the new sword.
                item.setItem(item.getItem().transmuteCopy(SWORD));
            }
        }
    }

    private VerminSwordContent() {
    }
}
