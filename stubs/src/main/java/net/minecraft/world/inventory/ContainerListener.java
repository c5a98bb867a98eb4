// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory;

/** Told of a menu's slot changes; the stand-in's menus tell no one. */
public interface ContainerListener {
}
