package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The furnaces' advancements, granted to the players standing near the furnace that earned them. */
public final class FurnaceAdvancements {
    /**
     * 64 is 8 blocks squared, measured to the centre of the furnace block.
     */
    private static final double RANGE_SQUARED = 64.0D;

    private FurnaceAdvancements() {
    }

    /** Grants advancement {@code soldarel:<name>}, criterion {@code <name>}, to every player within 8 blocks of the furnace. */
    public static void award(ServerLevel level, BlockPos pos, String name) {
        AdvancementHolder advancement = level.getServer().getAdvancements().get(Soldarel.id(name));
        // An id with no loaded advancement grants nothing.
        if (advancement == null) {
            return;
        }
        for (ServerPlayer player : level.getPlayers(player -> player.distanceToSqr(pos.getCenter()) <= RANGE_SQUARED)) {
            player.getAdvancements().award(advancement, name);
        }
    }
}
