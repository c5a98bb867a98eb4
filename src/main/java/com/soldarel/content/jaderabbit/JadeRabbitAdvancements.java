/*
 * Awards a criterion on a datapack advancement at two points: when other code calls release, and
 * at each login when the player's UUID is in the releaser set kept by MidAutumnSavedData.
 */
package com.soldarel.content.jaderabbit;

import com.soldarel.Soldarel;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Grants the lost contact advancement to players who released the Rabbit, and again on login
 * for players recorded as releasers.
 */
@EventBusSubscriber(modid = "soldarel")
public final class JadeRabbitAdvancements {
    private JadeRabbitAdvancements() { }

    public static void release(ServerPlayer player) {
        AdvancementHolder advancement = player.server.getAdvancements().get(Soldarel.id("adventure/lost_contact"));
        // If the advancement is not loaded, nothing happens; awarding a criterion that is already
        // earned changes nothing, so the check at each login grants it only once.
        if (advancement != null) player.getAdvancements().award(advancement, "released");
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && MidAutumnSavedData.get(player.serverLevel()).releasers.contains(player.getUUID())) {
            release(player);
        }
    }
}
