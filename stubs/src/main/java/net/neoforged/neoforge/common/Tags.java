// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The common ("c") tags. */
public final class Tags {
    private Tags() {
    }

    private static <T> TagKey<T> tag(ResourceKey<? extends Registry<T>> registry, String path) {
        return TagKey.create(registry, ResourceLocation.fromNamespaceAndPath("c", path));
    }

    public static final class Blocks {
        public static final TagKey<Block> ORES = tag(Registries.BLOCK, "ores");

        private Blocks() {
        }
    }

    public static final class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = tag(Registries.ENTITY_TYPE, "bosses");

        private EntityTypes() {
        }
    }

    public static final class Items {
        public static final TagKey<Item> FOODS_RAW_FISH = tag(Registries.ITEM, "foods/raw_fish");
        public static final TagKey<Item> FOODS_RAW_MEAT = tag(Registries.ITEM, "foods/raw_meat");

        private Items() {
        }
    }
}
