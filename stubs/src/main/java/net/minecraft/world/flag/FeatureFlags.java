// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlag VANILLA = new FeatureFlag("minecraft:vanilla");
    public static final FeatureFlag TRADE_REBALANCE = new FeatureFlag("minecraft:trade_rebalance");
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of(VANILLA);

    private FeatureFlags() {
    }
}
