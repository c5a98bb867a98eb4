package com.soldarel.content.energy;

import com.soldarel.Soldarel;

import net.minecraft.server.level.ServerPlayer;

/** Challenge advancements of the energy and forgetting content: one advancement per challenge, granted whole. */
public final class EnergyProgress {
    /**
     * Every challenge advancement is granted through this one criterion name, so each advancement
     * has to define it.
     */
    private static final String CRITERION = "done";

    private EnergyProgress() {
    }

    /** Grants the advancement soldarel:adventure/{name}; nothing happens when it is not loaded. */
    public static void award(ServerPlayer player, String name) {
        Soldarel.awardAdvancement(player, Soldarel.id("adventure/" + name), CRITERION);
    }
}
