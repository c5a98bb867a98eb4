/*
 * Adds a shell drop to silverfish deaths on the server when mob loot is on, running at lowest
 * priority after other drop listeners. Projections, forgotten deaths and an unobtainable shell
 * skip the drop; otherwise three deaths in four drop one or two shells.
 */
package com.soldarel.content.vermin;

import com.soldarel.ItemAvailability;
import com.soldarel.content.forgetting.ForgottenSpawns;
import com.soldarel.content.projector.ProjectionEvents;
import com.soldarel.content.projector.ProjectionInheritance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

@EventBusSubscriber(modid = "soldarel")
public final class VerminShellDrops {
    private VerminShellDrops() { }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        // Unlike the necklace drop, only real silverfish qualify here, not morphed entities.
        if (!(event.getEntity() instanceof Silverfish fish) || !(fish.level() instanceof ServerLevel level)
                || event.isCanceled() || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) return;
        ProjectionInheritance.tryInherit(fish);
        if (ProjectionEvents.isProjection(fish)
                || ForgottenSpawns.forgottenDeath(fish, event.getSource())
                || !ItemAvailability.canObtain(VerminSwordContent.SHELL.get())) return;
        // nextFloat() below 0.75 gives a 75% chance; nextInt(2) yields 0 or 1, so the stack holds
        // 1 or 2 shells with equal odds.
        if (fish.getRandom().nextFloat() < 0.75F) {
            event.getDrops().add(new ItemEntity(level, fish.getX(), fish.getY(), fish.getZ(),
                    new ItemStack(VerminSwordContent.SHELL.get(), 1 + fish.getRandom().nextInt(2))));
        }
    }
}
