/*
 * Listens for living drops on the game event bus and adds one music disc item to a creeper's drop
 * list when a skeleton kills it under the conditions checked below.
 */
package com.soldarel.content.jaderabbit;

import com.soldarel.SoldarelConfig;
import com.soldarel.ItemAvailability;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

@EventBusSubscriber(modid = "soldarel")
public final class JadeMoonDiscDrops {
    private JadeMoonDiscDrops() { }

    /**
     * A creeper killed by a skeleton in the overworld on a full moon always drops the disc,
     * if mob loot is on, the config allows it and the disc can be obtained.
     */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Any failed check returns early; moon phase 0 is the full moon, and the ServerLevel
        // pattern binds level for the later checks and for the new item entity.
        if (event.isCanceled()
                || !(event.getEntity().level() instanceof ServerLevel level)
                || event.getEntity().getType() != EntityType.CREEPER
                || !(event.getSource().getEntity() instanceof AbstractSkeleton)
                || level.dimension() != Level.OVERWORLD
                || level.getMoonPhase() != 0
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)
                || !SoldarelConfig.COMMON.jadeMoonDiscGuaranteedDrop.get()
                || !ItemAvailability.canObtain(JadeRabbitContent.MUSIC_DISC.get())) return;

        LivingEntity creeper = event.getEntity();
        // The disc is created at the creeper's position and joins the existing drop list, so it
        // drops in addition to the normal loot.
        event.getDrops().add(new ItemEntity(level, creeper.getX(), creeper.getY(), creeper.getZ(),
                new ItemStack(JadeRabbitContent.MUSIC_DISC.get())));
    }
}
