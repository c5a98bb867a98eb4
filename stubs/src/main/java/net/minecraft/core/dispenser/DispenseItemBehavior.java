// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.core.dispenser;

/** What a dispenser does with an item; dispensing itself is machinery the stand-in does not run. */
public interface DispenseItemBehavior {
}
