/*
 * Builds a NeoForge config spec from a list mode and a list of entity IDs, and uses the two
 * together in allows() to decide which entity types pass. The static block defines both values on
 * one builder before building SPEC. validId checks each list entry, and allows() reads the loaded
 * values, accepting every type while the config is not yet loaded.
 */
package com.soldarel;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

public final class ScaryFurnaceConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<ListMode> LIST_MODE;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_IDS;

    static {
        // Both values must be defined on this builder before build() is called, or they would not
        // be part of SPEC.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        LIST_MODE = builder
                .comment(
                        "BLACKLIST rejects listed entity IDs; WHITELIST accepts only listed entity IDs.",
                        "An empty blacklist preserves normal capture. An empty whitelist disables all new captures.",
                        "Players, bosses, armor stands, entities with 50 or more current HP, and other unsafe captures remain excluded."
                )
                .translation("soldarel.configuration.scary_furnace.list_mode")
                .defineEnum("list_mode", ListMode.BLACKLIST);
        // The list defaults to empty, the supplier gives the text for a newly added entry, and
        // every entry must pass validId.
        ENTITY_IDS = builder
                .comment(
                        "Full entity IDs, e.g. [\"minecraft:pig\", \"othermod:creature\"]. Each list entry is one ID.",
                        "Unknown but valid IDs are retained for optional mods. This filter affects new captures only.",
                        "Multiplayer uses the server configuration, not a player's local preferences."
                )
                .translation("soldarel.configuration.scary_furnace.entity_ids")
                .defineListAllowEmpty(
                        "entity_ids",
                        List.of(),
                        () -> "minecraft:pig",
                        ScaryFurnaceConfig::validId
                );
        SPEC = builder.build();
    }

    public enum ListMode implements TranslatableEnum {
        BLACKLIST,
        WHITELIST;

        @Override
        public Component getTranslatedName() {
            // Locale.ROOT keeps the key the same on locales with special casing rules, so
            // WHITELIST always gives a key ending in mode.whitelist.
            return Component.translatable(
                    "soldarel.configuration.scary_furnace.mode." + name().toLowerCase(Locale.ROOT)
            );
        }
    }

    private ScaryFurnaceConfig() {
    }

    /**
     * Accepts only a string of at most 256 characters that has a colon neither first nor last and
     * that ResourceLocation.tryParse accepts. For example, "minecraft:pig" has its colon at index
     * 9 of 13 and passes, while ":pig" and "minecraft:" fail the colon checks.
     */
    public static boolean validId(Object value) {
        if (!(value instanceof String id) || id.length() > 256) {
            return false;
        }

        int colon = id.indexOf(':');

        return colon > 0
                && colon < id.length() - 1
                && ResourceLocation.tryParse(id) != null;
    }

    /**
     * Compares the type's registry key as text, e.g. "minecraft:pig", against the list. WHITELIST
     * returns the match itself and BLACKLIST returns its inverse.
     */
    public static boolean allows(EntityType<?> type) {
        if (!SPEC.isLoaded()) {
            return true;
        }
        boolean listed = ENTITY_IDS.get().contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());

        return LIST_MODE.get() == ListMode.WHITELIST ? listed : !listed;
    }
}
