// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.fml.util.thread;

import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.loading.FMLEnvironment;

public final class EffectiveSide {
    /** The server's side on a dedicated server or on the thread named "Server thread"; the client's elsewhere. */
    public static LogicalSide get() {
        // NeoForge instead goes by the thread's group, so other threads count as client there.
        return FMLEnvironment.dist.isDedicatedServer() || "Server thread".equals(Thread.currentThread().getName())
                ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }

    private EffectiveSide() {
    }
}
