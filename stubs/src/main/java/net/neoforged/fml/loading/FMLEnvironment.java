// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/**
 * Here dist stays a dedicated server until assigned; NeoForge reads it from the launch.
 */
public final class FMLEnvironment {
    /** Set by the loader before the mod is constructed. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
