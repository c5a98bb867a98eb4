/*
 * Defines an AI goal that makes an animal follow the nearest player within 10 blocks who holds, in
 * either hand, a ginger disguised as food that this animal accepts. canUse picks and stores the
 * player, tick steers toward them, and stop clears the player and halts navigation.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GingerTemptGoal extends Goal {
    /**
     * Ignoring line of sight means players behind walls still count.
     */
    private static final TargetingConditions TARGETING = TargetingConditions.forNonCombat().range(10.0D).ignoreLineOfSight();
    private final Animal animal;
    private final double speedModifier;
    private Player player;

    public GingerTemptGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The stored player is reused by canContinueToUse and tick until stop clears it.
        player = animal.level().getNearestPlayer(TARGETING, animal);
        return player != null && (isTempting(player.getMainHandItem()) || isTempting(player.getOffhandItem()));
    }

    @Override
    public boolean canContinueToUse() {
        // 100 is 10 squared, matching the 10-block targeting range.
        return player != null && player.isAlive() && animal.distanceToSqr(player) < 100.0D && (isTempting(player.getMainHandItem()) || isTempting(player.getOffhandItem()));
    }

    @Override
    public void stop() {
        player = null;
        animal.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (player == null) {
            return;
        }
        animal.getLookControl().setLookAt(player, animal.getMaxHeadYRot() + 20, animal.getMaxHeadXRot());
        // 6.25 is 2.5 squared; inside 2.5 blocks the animal stops moving but keeps looking at the
        // player.
        if (animal.distanceToSqr(player) > 6.25D) {
            animal.getNavigation().moveTo(player, speedModifier);
        } else {
            animal.getNavigation().stop();
        }
    }

    private boolean isTempting(ItemStack stack) {
        ItemStack disguised = Soldarel.disguiseStack(stack);
        // isFood is checked against the disguise item, so the animal reacts as it would to that
        // item; a stack for which disguiseStack returns empty never tempts.
        return !disguised.isEmpty() && animal.isFood(disguised);
    }
}
