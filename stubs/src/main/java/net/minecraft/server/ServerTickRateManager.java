// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server;

/** The server's tick rate; the stand-in never freezes or sprints. */
public class ServerTickRateManager {
    public boolean isFrozen() {
        return false;
    }
}
