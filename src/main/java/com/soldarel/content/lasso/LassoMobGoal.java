/*
 * Goal for zombies and skeletons holding a lasso: the mob chases its target, hits it when in melee
 * reach, and otherwise winds up for 12 ticks and throws a ThrownLasso, which it then tracks in
 * loop. A removed loop, a failed spawn or the goal stopping sets a 100-tick delay before the next
 * throw. install adds this goal and LassoRescueGoal only when missing. shieldKnockback is a
 * separate damage handler that gives extra knockback when a monster holding a lasso and a shield
 * hits something.
 */
package com.soldarel.content.lasso;

import java.util.EnumSet;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class LassoMobGoal extends Goal {
    /**
     * Throw range in blocks; tick compares it squared, so 18 means 324 against distanceToSqr.
     */
    public static final double THROW_RANGE = 18;

    private final Mob mob;
    private ThrownLasso loop;
    /**
     * Both this and nextMelee are game times in ticks before which the action is skipped.
     */
    private long nextThrow;
    private long nextMelee;
    /**
     * Counts consecutive aiming ticks: use starts on the first and the throw happens on the
     * twelfth.
     */
    private int windup;

    public LassoMobGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public static boolean supports(LivingEntity entity) {
        return entity instanceof Zombie || entity instanceof AbstractSkeleton;
    }

    public static void install(LivingEntity entity) {
        if (!(entity instanceof Mob mob) || !supports(mob)) return;
        // Existing goals are checked so calling install again adds no duplicates; the lasso goal
        // gets priority 0 and the rescue goal 1.
        if (mob.goalSelector.getAvailableGoals().stream()
                .noneMatch(goal -> goal.getGoal() instanceof LassoMobGoal))
            mob.goalSelector.addGoal(0, new LassoMobGoal(mob));
        if (mob.goalSelector.getAvailableGoals().stream()
                .noneMatch(goal -> goal.getGoal() instanceof LassoRescueGoal))
            mob.goalSelector.addGoal(1, new LassoRescueGoal(mob));
    }

    private ItemStack held() {
        // Main hand is preferred; an empty stack means no lasso in either hand.
        return LassoContent.isLasso(mob.getMainHandItem()) ? mob.getMainHandItem()
                : LassoContent.isLasso(mob.getOffhandItem()) ? mob.getOffhandItem() : ItemStack.EMPTY;
    }

    private boolean shield() {
        // Requires the lasso in the main hand specifically and a shield-capable item in the
        // offhand.
        return LassoContent.isLasso(mob.getMainHandItem())
                && mob.getOffhandItem().canPerformAction(ItemAbilities.SHIELD_BLOCK);
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        // A target qualifies when LassoManager.phase reports 0, when this goal's own loop targets
        // it, or when it is already bound and the mob carries lasso and shield.
        return !held().isEmpty() && !LassoManager.isBound(mob) && target != null
                && LassoManager.canMaintainCapture(mob, target)
                && (LassoManager.phase(target) == 0
                || loop != null && loop.targetId() == target.getId()
                || LassoManager.isBound(target) && shield());
    }

    @Override
    public boolean canContinueToUse() {
        // Keeps running while its loop is still in the world, even after canUse turns false, so
        // stop does not end a loop in flight.
        return canUse() || loop != null && !loop.isRemoved() && !held().isEmpty() && !LassoManager.isBound(mob);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (!(mob.level() instanceof ServerLevel level)) return;
        // A vanished loop resets the windup and starts the 100-tick throw delay.
        if (loop != null && loop.isRemoved()) {
            loop = null;
            windup = 0;
            mob.stopUsingItem();
            nextThrow = level.getGameTime() + 100;
        }
        // Once the loop holds an entity, that entity is chased instead of the mob's current
        // target.
        LivingEntity target = loop != null && loop.captured() != null ? loop.captured() : mob.getTarget();
        if (target == null || !LassoManager.canMaintainCapture(mob, target)) return;
        mob.getLookControl().setLookAt(target, 30, 30);
        // Melee takes priority over throwing: navigation stops, windup resets, and a hit lands at
        // most once every 20 ticks.
        if (mob.isWithinMeleeAttackRange(target) && mob.hasLineOfSight(target)) {
            CowboyMobs.stopNavigation(mob);
            windup = 0;
            mob.stopUsingItem();
            if (level.getGameTime() >= nextMelee) {
                nextMelee = level.getGameTime() + 20;
                mob.swing(InteractionHand.MAIN_HAND);
                mob.doHurtTarget(target);
            }
            return;
        }
        // With a loop out the mob never throws again; it only follows a captured entity.
        if (loop != null) {
            if (loop.captured() != null) CowboyMobs.navigate(mob, target, 1.05);
            return;
        }
        if (mob.distanceToSqr(target) > THROW_RANGE * THROW_RANGE || !mob.hasLineOfSight(target)
                || level.getGameTime() < nextThrow) {
            CowboyMobs.navigate(mob, target, 1.05);
            windup = 0;
            mob.stopUsingItem();
            return;
        }
        if (!LassoManager.canCapture(mob, target)) {
            CowboyMobs.navigate(mob, target, 1.05);
            windup = 0;
            mob.stopUsingItem();
            return;
        }
        CowboyMobs.stopNavigation(mob);
        // On the call where windup goes from 0 to 1 the mob starts using the lasso; the throw
        // comes on the call where it reaches 12.
        if (windup++ == 0)
            mob.startUsingItem(LassoContent.isLasso(mob.getMainHandItem()) ? InteractionHand.MAIN_HAND
                    : InteractionHand.OFF_HAND);
        if (windup < 12) return;
        ItemStack stack = held();
        if (stack.isEmpty()) return;
        ThrownLasso launched = new ThrownLasso(level, mob, stack);
        Vec3 delta = target.getBoundingBox().getCenter().subtract(launched.position());
        // The aim rises 0.16 per horizontal block to arc the throw, so a level target 10 blocks
        // away is aimed 1.6 blocks high, at speed 1.65 with spread 0.4.
        launched.shoot(delta.x, delta.y + delta.horizontalDistance() * .16, delta.z, 1.65F, .4F);
        if (level.addFreshEntity(launched)) {
            loop = launched;
            mob.swing(mob.getUsedItemHand());
            level.playSound(null, mob.blockPosition(), SoundEvents.WITCH_THROW,
                    SoundSource.HOSTILE, .7F, 1);
        } else {
            // A loop the level would not add is discarded and the mob waits 100 ticks before
            // trying again.
            launched.discard();
            mob.stopUsingItem();
            nextThrow = level.getGameTime() + 100;
            windup = 0;
        }
    }

    @Override
    public void stop() {
        // Any loop still in the world is finished so it is not left behind when the goal ends.
        if (loop != null && !loop.isRemoved()) loop.finish();
        loop = null;
        windup = 0;
        nextThrow = mob.level().getGameTime() + 100;
        mob.stopUsingItem();
        mob.getNavigation().stop();
    }

    public static void shieldKnockback(LivingDamageEvent.Post event) {
        DamageSource source = event.getSource();
        LivingEntity victim = event.getEntity();
        // Applies only on the server, to real damage dealt directly by a monster-type mob with a
        // lasso in the main hand and a shield-capable offhand.
        if (victim.level().isClientSide || event.getNewDamage() <= 0
                || !(source.getEntity() instanceof Mob attacker)
                || source.getDirectEntity() != attacker
                || !(attacker instanceof Enemy || attacker.getType().getCategory() == MobCategory.MONSTER)
                || !LassoContent.isLasso(attacker.getMainHandItem())
                || !attacker.getOffhandItem().canPerformAction(ItemAbilities.SHIELD_BLOCK)) return;
        // Knockback of strength 0.8 pushes the victim away from the attacker's position.
        victim.knockback(.8, attacker.getX() - victim.getX(), attacker.getZ() - victim.getZ());
        if (LassoManager.isBound(victim)) {
            // A bound victim is also pushed through LassoShieldBash with the velocity the
            // knockback just gave it.
            LassoShieldBash.push(victim, victim.getDeltaMovement());
            attacker.swing(InteractionHand.OFF_HAND);
            victim.level().playSound(null, victim.blockPosition(), SoundEvents.SHIELD_BLOCK,
                    SoundSource.HOSTILE, .8F, .8F);
        }
        // A player victim is sent its new motion right away so the client shows the knockback.
        if (victim instanceof ServerPlayer player)
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
    }
}
