// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Fires when a totem saves a player; no data-pack criteria listen in the stand-in, so it does nothing. */
public class UsedTotemTrigger {
    public void trigger(ServerPlayer player, ItemStack item) {
    }
}
