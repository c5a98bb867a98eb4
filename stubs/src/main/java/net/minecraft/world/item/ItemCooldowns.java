// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** A player's item cooldowns, counted in the player's ticks. */
public class ItemCooldowns {
    private final Map<Item, Integer> cooldownEnds = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        return cooldownEnds.getOrDefault(item, tickCount) > tickCount;
    }

    public void addCooldown(Item item, int ticks) {
        cooldownEnds.put(item, tickCount + ticks);
    }

    public void removeCooldown(Item item) {
        cooldownEnds.remove(item);
    }

    public void tick() {
        tickCount++;
        cooldownEnds.values().removeIf(end -> end <= tickCount);
    }
}
