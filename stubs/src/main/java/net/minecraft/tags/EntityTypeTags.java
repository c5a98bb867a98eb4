// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Only a few of the game's entity type tags are declared.
 */
public final class EntityTypeTags {
    public static final TagKey<EntityType<?>> SENSITIVE_TO_BANE_OF_ARTHROPODS = create("sensitive_to_bane_of_arthropods");
    public static final TagKey<EntityType<?>> UNDEAD = create("undead");

    private static TagKey<EntityType<?>> create(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    private EntityTypeTags() {
    }
}
