// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only a few of the game's block tags are declared here; the game's class declares many more.
 */
public final class BlockTags {
    public static final TagKey<Block> CAMPFIRES = create("campfires");
    public static final TagKey<Block> CROPS = create("crops");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_HOE = create("mineable/hoe");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<Block> PORTALS = create("portals");
    public static final TagKey<Block> RAILS = create("rails");
    public static final TagKey<Block> WITHER_IMMUNE = create("wither_immune");

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }

    private BlockTags() {
    }
}
