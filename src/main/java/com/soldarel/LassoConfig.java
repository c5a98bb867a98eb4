/*
 * Builds a NeoForge config spec in a static initializer covering lasso target filtering, mob
 * escape timing and chance, and cowboy spawn settings, then exposes static accessors over the live
 * values. Each accessor checks SPEC.isLoaded() first and, before loading, returns a hard-coded
 * value equal to the defined default, so callers can query at any time. allows() combines the
 * entity-ID list with the list mode to accept or reject an entity type.
 */
package com.soldarel;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

/** Centralized lasso-target policy. Empty blacklist means "allow everything normal". */
public final class LassoConfig {
    /**
     * Implements TranslatableEnum so config screens show a localized label instead of the raw
     * constant name.
     */
    public enum ListMode implements TranslatableEnum {
        BLACKLIST, WHITELIST;

        @Override
        public Component getTranslatedName() {
            // The key is built from the lowercased constant, e.g. WHITELIST gives
            // "soldarel.configuration.lasso.mode.whitelist"; Locale.ROOT keeps lowercasing
            // independent of the JVM's default locale.
            return Component.translatable("soldarel.configuration.lasso.mode."
                    + name().toLowerCase(Locale.ROOT));
        }
    }

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<ListMode> LIST_MODE;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_IDS;
    public static final ModConfigSpec.IntValue MOB_AUTO_RELEASE_SECONDS;
    public static final ModConfigSpec.DoubleValue MOB_HIT_ESCAPE_CHANCE;
    public static final ModConfigSpec.DoubleValue COWBOY_ZOMBIE_CHANCE;
    public static final ModConfigSpec.DoubleValue COWBOY_SKELETON_CHANCE;
    public static final ModConfigSpec.DoubleValue COWBOY_MOUNT_CHANCE;
    public static final ModConfigSpec.DoubleValue COWBOY_MOUNT_SPEED_BONUS;

    static {
        // The final fields can only be assigned here, and every define call must reach the builder
        // before build() produces SPEC.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        LIST_MODE = builder
                .comment("BLACKLIST rejects listed entity IDs; WHITELIST accepts only listed IDs.",
                        "Empty blacklist preserves normal capture; empty whitelist disables new captures.",
                        "Boss, creative/spectator, passenger, size, PvP and protection restrictions still apply.")
                .translation("soldarel.configuration.lasso.list_mode")
                .defineEnum("list_mode", ListMode.BLACKLIST);
        // The default is an empty list, the supplier gives the value for a newly added entry, and
        // each element must pass ScaryFurnaceConfig.validId.
        ENTITY_IDS = builder
                .comment("Full entity IDs, e.g. [\"minecraft:cow\", \"minecraft:player\", \"othermod:creature\"].",
                        "Unknown valid IDs are allowed for optional mods. New captures and bindings use this filter.",
                        "Changing the list does not forcibly remove an already established tether/binding.")
                .translation("soldarel.configuration.lasso.entity_ids")
                .defineListAllowEmpty("entity_ids", List.of(), () -> "minecraft:cow", ScaryFurnaceConfig::validId);
        // Stored in seconds within 0..3600; mobReleaseTicks converts it to ticks.
        MOB_AUTO_RELEASE_SECONDS = builder
                .comment("Seconds until a bound non-player living entity escapes; 0 disables timed escape.",
                        "Time pauses on horseback. Players retain their own input escape and 60-second safety timer.")
                .translation("soldarel.configuration.lasso.mob_auto_release_seconds")
                .defineInRange("mob_auto_release_seconds", 60, 0, 3600);
        // A probability clamped to 0.0..1.0 by the range check.
        MOB_HIT_ESCAPE_CHANCE = builder
                .comment("Chance per damaging attack for non-player tethered/bound entities to escape (0.0-1.0).",
                        "0 disables attack escape; 1 always escapes. Cancelled, immune, zero damage and minecart rollover do not count.",
                        "Players retain the previous 0.13 attack escape probability.")
                .translation("soldarel.configuration.lasso.mob_hit_escape_chance")
                .defineInRange("mob_hit_escape_chance", 0.13, 0.0, 1.0);
        COWBOY_ZOMBIE_CHANCE = builder
                .comment("Chance for a naturally spawned vanilla zombie to become a cowboy; 0.005 = 0.5%. Spawners, eggs and conversions are excluded.")
                .translation("soldarel.configuration.lasso.cowboy_zombie_chance")
                .defineInRange("cowboy_zombie_chance", 0.005, 0.0, 1.0);
        COWBOY_SKELETON_CHANCE = builder
                .comment("Chance for a naturally spawned vanilla skeleton to become a cowboy; 0.005 = 0.5%.")
                .translation("soldarel.configuration.lasso.cowboy_skeleton_chance")
                .defineInRange("cowboy_skeleton_chance", 0.005, 0.0, 1.0);
        COWBOY_MOUNT_CHANCE = builder
                .comment("Chance a naturally spawned cowboy receives one random zombie horse, skeleton horse or cow; 0.1 = 10%.")
                .translation("soldarel.configuration.lasso.cowboy_mount_chance")
                .defineInRange("cowboy_mount_chance", 0.10, 0.0, 1.0);
        // The upper bound of 10.0 allows up to a +1000% bonus.
        COWBOY_MOUNT_SPEED_BONUS = builder
                .comment("Movement speed bonus while a cowboy rides its mount; 0.45 = +45%, or 1.45 times base speed. Removed on dismount/death and never stacked.")
                .translation("soldarel.configuration.lasso.cowboy_mount_speed_bonus")
                .defineInRange("cowboy_mount_speed_bonus", 0.45, 0.0, 10.0);
        SPEC = builder.build();
    }

    /**
     * Matches the exact registry key string, e.g. "minecraft:cow". With WHITELIST
     * ["minecraft:cow"], a cow is allowed and a pig is not; with an empty BLACKLIST, nothing is
     * listed, so every type passes. With an empty WHITELIST, nothing passes.
     */
    public static boolean allows(EntityType<?> type) {
        // Before the config loads, every type is allowed in either mode, which matches the default
        // of an empty blacklist.
        if (!SPEC.isLoaded()) return true;
        boolean listed = ENTITY_IDS.get().contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        return LIST_MODE.get() == ListMode.WHITELIST ? listed : !listed;
    }

    public static int mobReleaseTicks() {
        // Converts seconds to ticks at 20 per second: the default of 60 gives 1200, the maximum of
        // 3600 gives 72000, and 0 gives 0.
        return SPEC.isLoaded() ? MOB_AUTO_RELEASE_SECONDS.get() * 20 : 1200;
    }

    public static double mobHitEscapeChance() {
        return SPEC.isLoaded() ? MOB_HIT_ESCAPE_CHANCE.get() : .13D;
    }

    public static double cowboyChance(boolean skeleton) {
        // One fallback serves both mobs because the zombie and skeleton defaults are both 0.005.
        return SPEC.isLoaded() ? (skeleton ? COWBOY_SKELETON_CHANCE : COWBOY_ZOMBIE_CHANCE).get() : .005D;
    }

    public static double cowboyMountChance() {
        return SPEC.isLoaded() ? COWBOY_MOUNT_CHANCE.get() : .1D;
    }

    public static double cowboyMountSpeedBonus() {
        return SPEC.isLoaded() ? COWBOY_MOUNT_SPEED_BONUS.get() : .45D;
    }

    /**
     * The private constructor blocks instantiation, since the class holds only static state.
     */
    private LassoConfig() {
    }
}
