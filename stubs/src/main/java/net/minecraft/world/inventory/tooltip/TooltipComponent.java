// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory.tooltip;

/** Data for an item tooltip's image part. */
public interface TooltipComponent {
}
