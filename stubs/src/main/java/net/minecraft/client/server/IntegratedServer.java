// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** The server a single-player game runs in the client. */
public class IntegratedServer extends MinecraftServer {
    public boolean isPublished() {
        return false;
    }
}
