/*
 * Handles mobs marked as forgotten: how they are marked, what they drop and how forgotten deaths
 * are cleared. Eligible overworld monsters from natural or chunk-generation spawns are marked with
 * a 5% chance, and spawn eggs mark their mob when the player holds a fragment in the offhand. mark
 * writes a forgetting state compound and a natural flag into persistent data, and drops() reads
 * both to decide whether a player kill yields a fragment. Deaths from ForgettingManager.FORGOTTEN
 * damage clear all drops and experience.
 */
package com.soldarel.content.forgetting;

import com.soldarel.ItemAvailability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

@EventBusSubscriber(modid = "soldarel")
public final class ForgottenSpawns {
    /**
     * Holds the same key that mark and drops write and read as a literal string.
     */
    public static final String NATURAL = "soldarel_natural_forgotten";
    public static final GameRules.Key<GameRules.BooleanValue> RULE = GameRules.register("doForgottenSpawning",
            GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));

    /**
     * Calling this triggers class initialisation, which runs the static RULE registration.
     */
    public static void init() {
    }

    public static boolean eligible(Mob mob, MobSpawnType reason) {
        // Every condition must hold: overworld, game rule on, natural or chunk-generation spawn,
        // monster category, and not a dragon, wither or boss-tagged type.
        return mob.level().dimension() == Level.OVERWORLD
                && mob.level().getGameRules().getBoolean(RULE)
                && (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION)
                && mob.getType().getCategory() == MobCategory.MONSTER
                && !(mob instanceof EnderDragon)
                && !(mob instanceof WitherBoss)
                && !mob.getType().is(Tags.EntityTypes.BOSSES);
    }

    public static void mark(Mob mob) {
        // Replaces any existing forgetting state with fresh values, so marking twice resets it
        // rather than stacking.
        CompoundTag state = new CompoundTag();
        state.putInt("remaining", 6000);
        state.putInt("unseen", 480);
        mob.getPersistentData().put("soldarel_forgetting", state);
        // Egg spawns get this flag too, so they can drop a fragment like natural spawns.
        mob.getPersistentData().putBoolean("soldarel_natural_forgotten", true);
    }

    public static boolean fragmentInOffhand(Player player, ItemStack used) {
        // Compares by identity, so the egg must be the very stack in the main hand; an egg used
        // from the offhand never qualifies.
        return player != null && player.getMainHandItem() == used
                && player.getOffhandItem().is(ForgettingContent.FRAGMENT.get());
    }

    public static void fromEgg(Entity spawned, Player player, ItemStack used) {
        if (spawned instanceof Mob mob && fragmentInOffhand(player, used)) {
            mark(mob);
            // Egg spawns are synced at once after marking; marks set during spawn finalising are
            // not synced here.
            ForgettingManager.sync(mob);
        }
    }

    public static boolean forgottenDeath(LivingEntity entity, DamageSource source) {
        return entity instanceof Mob && source.is(ForgettingManager.FORGOTTEN);
    }

    /**
     * Lowest priority runs after drops() at normal priority, so a forgotten death also removes any
     * fragment it added.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void discardForgottenDrops(LivingDropsEvent event) {
        if (forgottenDeath(event.getEntity(), event.getSource())) {
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void discardForgottenExperience(LivingExperienceDropEvent event) {
        // Uses the last damage source because this event does not carry one; with no source
        // nothing changes.
        DamageSource source = event.getEntity().getLastDamageSource();
        if (source != null && forgottenDeath(event.getEntity(), source)) {
            event.setDroppedExperience(0);
        }
    }

    @SubscribeEvent
    public static void spawn(FinalizeSpawnEvent event) {
        // Already-cancelled spawns are skipped; 0.05 gives a 5% chance per eligible spawn.
        if (!event.isCanceled() && eligible(event.getEntity(), event.getSpawnType()) && event.getEntity().getRandom().nextFloat() < 0.05F) {
            mark(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        LivingEntity mob = event.getEntity();
        // A fragment drops only when both keys exist, a server player caused the death, and
        // ItemAvailability allows the fragment.
        if (mob.getPersistentData().getBoolean("soldarel_natural_forgotten")
                && mob.getPersistentData().contains("soldarel_forgetting")
                && event.getSource().getEntity() instanceof ServerPlayer
                && ItemAvailability.canObtain(ForgettingContent.FRAGMENT.get())) {
            event.getDrops().add(new ItemEntity(mob.level(), mob.getX(), mob.getY(), mob.getZ(),
                    new ItemStack(ForgettingContent.FRAGMENT.get())));
        }
    }
}
