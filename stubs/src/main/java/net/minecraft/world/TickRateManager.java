// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world;

/** A level's tick rate; it runs unless frozen. */
public class TickRateManager {
    protected boolean isFrozen;

    public boolean isFrozen() {
        return isFrozen;
    }

    public void setFrozen(boolean frozen) {
        this.isFrozen = frozen;
    }
}
