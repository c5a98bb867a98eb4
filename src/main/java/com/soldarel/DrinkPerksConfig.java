/*
 * Builds one boolean switch per endorsement perk, each defaulting to true and grouped into tier_1
 * to tier_3 sections from DrinkPerks.catalogue. The switches are collected into EFFECTS keyed by
 * perk id, and enabled looks an id up there.
 */
package com.soldarel;

import com.soldarel.content.drinkalias.DrinkPerks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class DrinkPerksConfig {
    public static final ModConfigSpec SPEC;
    public static final Map<String, ModConfigSpec.BooleanValue> EFFECTS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Insertion order follows catalogue order; an id listed in two tiers keeps only the switch
        // from the later tier in the map.
        LinkedHashMap<String, ModConfigSpec.BooleanValue> entries = new LinkedHashMap<>();
        builder.comment("Controls which endorsement perks may appear in future choices.",
                "Existing purchased perks remain active. Disabled saved offers are replaced before purchase.");
        for (int tier = 1; tier <= 3; tier++) {
            // Each push is matched by the pop below, so every perk key sits under its own tier
            // section.
            builder.translation("soldarel.configuration.drink_alias.tier_" + tier).push("tier_" + tier);
            for (String id : DrinkPerks.catalogue(tier, true)) {
                entries.put(id, builder
                        .comment("Allow " + id + " in tier " + tier + " endorsement offers.")
                        .translation("drinkalias.soldarel.perk." + id)
                        .define(id, true));
            }
            builder.pop();
        }
        EFFECTS = Collections.unmodifiableMap(entries);
        SPEC = builder.build();
    }

    public static boolean enabled(String id) {
        ModConfigSpec.BooleanValue setting = EFFECTS.get(id);
        // An unknown id is always false, while a known id counts as true until the spec is loaded.
        return setting != null && (!SPEC.isLoaded() || setting.getAsBoolean());
    }

    private DrinkPerksConfig() {}
}
