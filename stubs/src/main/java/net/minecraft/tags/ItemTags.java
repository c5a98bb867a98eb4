// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Only a few of the game's item tags are declared here.
 */
public final class ItemTags {
    public static final TagKey<Item> PIG_FOOD = create("pig_food");
    public static final TagKey<Item> SWORDS = create("swords");
    public static final TagKey<Item> VILLAGER_PLANTABLE_SEEDS = create("villager_plantable_seeds");
    public static final TagKey<Item> WEAPON_ENCHANTABLE = create("enchantable/weapon");

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
    }

    private ItemTags() {
    }
}
