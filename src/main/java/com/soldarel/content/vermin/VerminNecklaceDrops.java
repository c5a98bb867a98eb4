/*
 * Adds a chance-based silverfish necklace drop when a silverfish, or any entity for which
 * VerminMorph.active is true, dies on the server with mob loot enabled. The handler runs at lowest
 * priority, so it sees the cancellation state and drop list left by other listeners. It then
 * filters out projections, forgotten deaths and fish flagged to skip drops before rolling the
 * configured chance.
 */
package com.soldarel.content.vermin;

import com.soldarel.SoldarelConfig;
import com.soldarel.ItemAvailability;
import com.soldarel.content.forgetting.ForgottenSpawns;
import com.soldarel.content.projector.ProjectionEvents;
import com.soldarel.content.projector.ProjectionInheritance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

@EventBusSubscriber(modid = "soldarel")
public final class VerminNecklaceDrops {
    private VerminNecklaceDrops() { }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        // Morphed entities are treated like silverfish here, so an entity that VerminMorph.active
        // accepts can drop the necklace even when it is not a silverfish.
        if (event.isCanceled() || !(entity.level() instanceof ServerLevel level) || entity.isSpectator()
                || !(entity instanceof Silverfish || VerminMorph.active(entity))
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) return;
        // tryInherit is called for every death that passes the first checks, including ones the
        // checks below then reject.
        ProjectionInheritance.tryInherit(entity);
        if (ProjectionEvents.isProjection(entity)
                || ForgottenSpawns.forgottenDeath(entity, event.getSource())
                || entity instanceof AbstractFish
                    && entity.getPersistentData().getBoolean("SoldarelNoFishDrops")) return;

        // The config value is used directly as a probability: with 0.05, a nextDouble() below 0.05
        // drops the necklace about one death in twenty, a value of 0 or less skips the roll, and 1
        // or more always drops.
        double chance = SoldarelConfig.COMMON.verminNecklaceDropChance.get();
        // The isBound test means get() is only called once the necklace holder is bound.
        if (chance <= 0.0 || !VerminNecklaceContent.SILVERFISH_NECKLACE.isBound()
                || !ItemAvailability.canObtain(VerminNecklaceContent.SILVERFISH_NECKLACE.get())) return;
        if (entity.getRandom().nextDouble() < chance) {
            event.getDrops().add(new ItemEntity(level, entity.getX(), entity.getY(), entity.getZ(),
                    new ItemStack(VerminNecklaceContent.SILVERFISH_NECKLACE.get(), 1)));
        }
    }
}
