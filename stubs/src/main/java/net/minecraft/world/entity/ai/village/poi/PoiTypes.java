// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla points of interest soldarel names, registered with the block states that make them. */
public final class PoiTypes {
    public static final ResourceKey<PoiType> FARMER = register("farmer", Blocks.COMPOSTER);

    private PoiTypes() {
    }

    private static ResourceKey<PoiType> register(String name, Block block) {
        ResourceKey<PoiType> key = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, key.location(), new PoiType(Set.copyOf(block.getStateDefinition().getPossibleStates()), 1, 1));
        return key;
    }
}
