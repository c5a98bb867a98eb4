// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.flag;

/** One feature flag, known by its name. */
public final class FeatureFlag {
    private final String name;

    FeatureFlag(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
