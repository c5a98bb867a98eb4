/*
 * Makes endermen on the server hunt players who count as endermites: alive, not in creative or
 * spectator mode, and in endermite vermin form. Each enderman that joins a server level gets one
 * target goal, and both its target pick and its continue check go through eligible.
 */
package com.soldarel.content.vermin;

import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "soldarel")
public final class VerminEndermiteEnemies {
    /**
     * Built with a random check interval of 10, must see the target, need not reach it; the
     * predicate filters every candidate when a target is picked.
     */
    private static final class EndermitePlayerGoal extends NearestAttackableTargetGoal<Player> {
        EndermitePlayerGoal(EnderMan enderman) {
            super(enderman, Player.class, 10, true, false,
                    living -> living instanceof Player player && eligible(player));
        }

        @Override
        public boolean canContinueToUse() {
            // Eligibility is checked again on every continue check, so a chased player who leaves
            // the form or enters creative is dropped at once; any non-player target also fails
            // here.
            return mob.getTarget() instanceof Player player && eligible(player) && super.canContinueToUse();
        }
    }

    private VerminEndermiteEnemies() {
    }

    public static boolean eligible(Player player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
                && VerminMorph.endermite(player);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof EnderMan enderman)) return;
        // If the join event fires again for the same enderman, it won't get a second copy of the
        // goal.
        boolean installed = enderman.targetSelector.getAvailableGoals().stream().anyMatch(
                wrapped -> wrapped.getGoal() instanceof EndermitePlayerGoal);
        // Added at priority 3 in the target selector.
        if (!installed) enderman.targetSelector.addGoal(3, new EndermitePlayerGoal(enderman));
    }
}
