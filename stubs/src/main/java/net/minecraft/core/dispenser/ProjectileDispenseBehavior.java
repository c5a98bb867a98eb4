// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.core.dispenser;

import net.minecraft.world.item.Item;

public class ProjectileDispenseBehavior implements DispenseItemBehavior {
    private final Item item;

    public ProjectileDispenseBehavior(Item item) {
        this.item = item;
    }
}
