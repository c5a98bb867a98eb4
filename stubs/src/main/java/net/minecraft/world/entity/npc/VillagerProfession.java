// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.npc;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableSet;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public record VillagerProfession(String name, Predicate<Holder<PoiType>> heldJobSite, Predicate<Holder<PoiType>> acquirableJobSite,
        ImmutableSet<Item> requestedItems, ImmutableSet<Block> secondaryPoi, @Nullable SoundEvent workSound) {
    public static final VillagerProfession NONE = register("none", poi -> false, poi -> false, null);
    /**
     * This farmer has no requested items, secondary blocks or work sound; Minecraft's farmer
     * requests crops, seeds and bone meal and works farmland.
     */
    public static final VillagerProfession FARMER = register("farmer", poi -> poi.is(PoiTypes.FARMER), poi -> poi.is(PoiTypes.FARMER), null);

    private static VillagerProfession register(String name, Predicate<Holder<PoiType>> held, Predicate<Holder<PoiType>> acquirable,
            @Nullable SoundEvent workSound) {
        return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, name,
                new VillagerProfession(name, held, acquirable, ImmutableSet.of(), ImmutableSet.of(), workSound));
    }

    @Override
    public String toString() {
        return name;
    }
}
