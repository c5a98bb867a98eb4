/*
 * Turns a fade value from ForgettingManager into gameplay penalties for players and into
 * harmlessness for mobs. Thresholds are fixed: fade 50 makes a player intangible, 75 blocks block
 * interaction, 100 makes a mob unable to hurt players, and attack damage and movement scale
 * linearly with fade. The public static helpers are also used by the event handlers here, which
 * cancel or scale damage, projectile hits, attacks, block use, mining, breaking and placing.
 */
package com.soldarel.content.forgetting;

import com.soldarel.Soldarel;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "soldarel")
public final class ForgettingConsequences {
    public static final ResourceLocation SLOWNESS = Soldarel.id("forgetting_slowness");

    public static boolean intangible(Entity entity) {
        // Only players can be intangible; any other entity returns false without reading fade.
        return entity instanceof Player player && ForgettingManager.fade(player) >= 50;
    }

    public static boolean ignoreCollision(Entity a, Entity b) {
        // Collision is skipped only between two living entities and only when at least one of them
        // is intangible.
        return a instanceof LivingEntity && b instanceof LivingEntity && (intangible(a) || intangible(b));
    }

    public static boolean blocksInteraction(Player player) {
        return ForgettingManager.fade(player) >= 75;
    }

    public static float attackMultiplier(Player player) {
        // Linear scaling: fade 40 gives 0.6, and fade 100 or more gives 0 or less, which the
        // handlers treat as no damage at all.
        return 1.0F - ForgettingManager.fade(player) / 100.0F;
    }

    public static void updateMovement(LivingEntity entity) {
        // Runs only for players on the server, because transient attribute modifiers are
        // server-side state here.
        if (!(entity instanceof Player) || entity.level().isClientSide()) {
            return;
        }
        AttributeInstance attribute = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) {
            return;
        }
        // Slowdown grows with fade, up to 60% at full fade
        double amount = -0.60D * ForgettingManager.fade(entity) / 100.0D;
        AttributeModifier old = attribute.getModifier(SLOWNESS);
        // Skips work when the current modifier already has this amount, so repeated calls with the
        // same fade do not churn the attribute.
        if (old != null && Double.compare(old.amount(), amount) == 0) {
            return;
        }
        attribute.removeModifier(SLOWNESS);
        // At fade 0 the old modifier is removed and nothing is added back.
        if (amount != 0.0D) {
            attribute.addTransientModifier(new AttributeModifier(SLOWNESS, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Lowest priority lets this see the amount left after other listeners and scale that final
     * value.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player && event.getSource().getEntity() instanceof Mob mob
                && ForgettingManager.fade(mob) >= 100) {
            event.setCanceled(true);
            return;
        }

        // Intangible players cannot be hurt by cramming, which fits ignoreCollision letting them
        // overlap other entities.
        if (intangible(event.getEntity()) && event.getSource().is(DamageTypes.CRAMMING)) {
            event.setCanceled(true);
            return;
        }

        // Only damage dealt by a player to someone other than themselves is scaled.
        if (!(event.getSource().getEntity() instanceof Player player) || player == event.getEntity()) {
            return;
        }
        float multiplier = attackMultiplier(player);
        // Zero or negative multipliers cancel the hit, and a multiplier of exactly 1 leaves the
        // amount untouched.
        if (multiplier <= 0.0F) {
            event.setCanceled(true);
        } else if (multiplier < 1.0F) {
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    @SubscribeEvent
    public static void projectile(ProjectileImpactEvent event) {
        // Cancels only mob-owned projectiles hitting a player, and only when the owner's fade is
        // at least 100.
        if (event.getRayTraceResult() instanceof EntityHitResult hit && hit.getEntity() instanceof Player
                && event.getProjectile().getOwner() instanceof Mob mob
                && ForgettingManager.fade(mob) >= 100) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        // Highest priority cancels the swing before other listeners act, but only against living
        // targets.
        if (event.getTarget() instanceof LivingEntity && attackMultiplier(event.getEntity()) <= 0.0F) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        if (blocksInteraction(event.getEntity())) {
            event.setCanceled(true);
            // FAIL is set as the result so the click is reported as failed, not just ignored.
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mine(PlayerInteractEvent.LeftClickBlock event) {
        if (blocksInteraction(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void finishMining(BlockEvent.BreakEvent event) {
        if (blocksInteraction(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof Player player && blocksInteraction(player)) {
            event.setCanceled(true);
        }
    }
}
