// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.stats;

import java.io.File;

import net.minecraft.server.MinecraftServer;

/** A server player's statistics; the stand-in keeps them in memory only. */
public class ServerStatsCounter extends StatsCounter {
    public ServerStatsCounter(MinecraftServer server, File file) {
    }
}
