/*
 * Builds a NeoForge config spec that decides which entity types may receive awards, using a
 * BLACKLIST or WHITELIST mode plus a list of entity ID strings. The static block defines both
 * values and then builds SPEC, and validId checks each list entry. allows turns a type into its
 * registry key string, tests whether the list contains it, and inverts the result in blacklist
 * mode. Until the spec is loaded, allows lets every type through.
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

public final class AwardConfig {
    public enum ListMode implements TranslatableEnum {
        BLACKLIST, WHITELIST;
        @Override
        public Component getTranslatedName() {
            // The key suffix is the lowercased constant name, so WHITELIST resolves to
            // "soldarel.configuration.awards.mode.whitelist".
            return Component.translatable("soldarel.configuration.awards.mode."
                    + name().toLowerCase(Locale.ROOT));
        }
    }

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<ListMode> LIST_MODE;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_IDS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        LIST_MODE = builder
                .comment("Recipient filter: BLACKLIST rejects listed types; WHITELIST accepts only listed types.",
                        "An empty blacklist allows normal gifting. An empty whitelist forbids all recipients.",
                        "Ceremony safety restrictions and actual advancement ownership still apply.")
                .translation("soldarel.configuration.awards.list_mode")
                .defineEnum("list_mode", ListMode.BLACKLIST);
        // The default is an empty list, a new entry added in a config screen starts as
        // "minecraft:villager", and every element must pass validId.
        ENTITY_IDS = builder
                .comment("Full recipient entity IDs, e.g. minecraft:player, minecraft:villager, othermod:creature.",
                        "Unknown valid IDs are retained for optional mods. Server settings apply to all players.",
                        "Changing this policy also cancels pending/in-progress gifts that are no longer allowed.")
                .translation("soldarel.configuration.awards.entity_ids")
                .defineListAllowEmpty("entity_ids", List.of(), () -> "minecraft:villager",
                        AwardConfig::validId);
        SPEC = builder.build();
    }

    public static boolean validId(Object value) {
        // Non-strings and strings longer than 256 characters are rejected before any parsing.
        if (!(value instanceof String id) || id.length() > 256) return false;
        int colon = id.indexOf(':');
        // The colon must be present and can be neither first nor last, so "minecraft:villager"
        // passes while "villager", ":villager" and "minecraft:" fail even where tryParse alone
        // would accept them.
        return colon > 0 && colon < id.length() - 1 && ResourceLocation.tryParse(id) != null;
    }

    public static boolean allows(EntityType<?> type) {
        // Before the config file is loaded, every recipient type is allowed.
        if (!SPEC.isLoaded()) return true;
        // Matching is exact on the full key string, for example "minecraft:villager".
        boolean listed = ENTITY_IDS.get().contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        // With "minecraft:villager" listed, a villager gets true in WHITELIST mode and false in
        // BLACKLIST mode.
        return LIST_MODE.get() == ListMode.WHITELIST ? listed : !listed;
    }

    private AwardConfig() {}
}
