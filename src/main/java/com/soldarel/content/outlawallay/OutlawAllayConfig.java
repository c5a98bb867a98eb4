/*
 * Declares the outlaw allay config file with two boolean options and exposes their values through
 * accessors. Each accessor falls back to its declared default while the spec is not loaded:
 * conversion stays off and the dragon-head pull stays on.
 */
package com.soldarel.content.outlawallay;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class OutlawAllayConfig {
    public static final String FILE_NAME = "soldarel/outlaw_allay.toml";
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLE_CONVERSION;
    public static final ModConfigSpec.BooleanValue ENABLE_DRAGON_HEAD_PULL;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        ENABLE_CONVERSION = builder
                .comment("Enable conversion of vanilla allays into outlaw allays. Disabled by default.",
                        "After successful amethyst duplication, the same player has 40 ticks to deal",
                        "at least 7 actual health damage with one nonlethal melee hit.",
                        "Conversion takes 20 ticks. Disabling cancels pending conversions.",
                        "This option never disables the entity or its creative spawn egg.")
                .translation("soldarel.configuration.outlaw_allay.enable_conversion")
                .define("enable_conversion", false);
        ENABLE_DRAGON_HEAD_PULL = builder
                .comment("Allow dragon-head samples to collect a head from a vanilla Ender Dragon when its head is reached.",
                        "Disabling cancels an unfinished dragon pull. Other head types are unaffected.")
                .translation("soldarel.configuration.outlaw_allay.enable_dragon_head_pull")
                .define("enable_dragon_head_pull", true);
        SPEC = builder.build();
    }

    public static boolean conversionEnabled() {
        // Before the config loads this returns false, matching the option's default.
        return SPEC.isLoaded() && ENABLE_CONVERSION.get();
    }

    public static boolean dragonHeadPullEnabled() {
        // Before the config loads this returns true, matching the option's default.
        return !SPEC.isLoaded() || ENABLE_DRAGON_HEAD_PULL.get();
    }

    private OutlawAllayConfig() {}
}
