/*
 * Describes the seven plantables a pillow can take, keyed by item registry id. seedId turns a
 * stack into that id, or null if the item is not accepted. The other methods map the id to a
 * harvest stack, an optional seed return, and a block state for drawing the plant at growth 0 to
 * MAX_GROWTH. The class is a static holder with no shared state.
 */
package com.soldarel.content;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BeetrootBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class PillowPlanting {
    /**
     * Upper bound of the growth stage. renderState clamps its growth argument to 0 through this
     * value.
     */
    public static final int MAX_GROWTH = 3;

    private PillowPlanting() {
    }

    public static ResourceLocation seedId(ItemStack stack) {
        Item item = stack.getItem();
        // Only these seven items are plantable. Every other item yields null.
        if (item != Items.WHEAT_SEEDS
                && item != Items.BEETROOT_SEEDS
                && item != Items.PUMPKIN_SEEDS
                && item != Items.MELON_SEEDS
                && item != Items.TORCHFLOWER_SEEDS
                && item != Items.PITCHER_POD
                && item != Items.BAMBOO) {
            return null;
        }
        return BuiltInRegistries.ITEM.getKey(item);
    }

    /**
     * Pumpkin seeds, melon seeds and bamboo are flagged as special. Every other id gives false.
     */
    public static boolean isSpecialHeadCrop(ResourceLocation seed) {
        Item item = BuiltInRegistries.ITEM.get(seed);
        return item == Items.PUMPKIN_SEEDS || item == Items.MELON_SEEDS || item == Items.BAMBOO;
    }

    /**
     * Maps the planted id to the harvested item as a single-item stack. Bamboo harvests itself.
     */
    public static ItemStack result(ResourceLocation seed) {
        Item item = BuiltInRegistries.ITEM.get(seed);
        if (item == Items.WHEAT_SEEDS) {
            return new ItemStack(Items.WHEAT);
        }
        if (item == Items.BEETROOT_SEEDS) {
            return new ItemStack(Items.BEETROOT);
        }
        if (item == Items.PUMPKIN_SEEDS) {
            return new ItemStack(Items.PUMPKIN);
        }
        if (item == Items.MELON_SEEDS) {
            return new ItemStack(Items.MELON);
        }
        if (item == Items.TORCHFLOWER_SEEDS) {
            return new ItemStack(Items.TORCHFLOWER);
        }
        if (item == Items.PITCHER_POD) {
            return new ItemStack(Items.PITCHER_PLANT);
        }
        if (item == Items.BAMBOO) {
            return new ItemStack(Items.BAMBOO);
        }
        // An id outside the seven yields a stack of whatever item it resolves to.
        return new ItemStack(item);
    }

    public static Optional<ItemStack> seedDrop(ResourceLocation seed, RandomSource random) {
        Item item = BuiltInRegistries.ITEM.get(seed);
        if (item == Items.WHEAT_SEEDS
                || item == Items.BEETROOT_SEEDS
                || item == Items.PUMPKIN_SEEDS
                || item == Items.MELON_SEEDS) {
            // nextInt(3) gives 0 to 2, so the seed return is 1 to 3 seeds.
            return Optional.of(new ItemStack(item, 1 + random.nextInt(3)));
        }
        if (item == Items.TORCHFLOWER_SEEDS || item == Items.PITCHER_POD) {
            return Optional.of(new ItemStack(item, 1));
        }
        // Bamboo, and any other id, returns nothing.
        return Optional.empty();
    }

    public static BlockState renderState(ResourceLocation seed, int growth) {
        Item item = BuiltInRegistries.ITEM.get(seed);
        // Growth is clamped to 0 through 3, so -2 becomes 0 and 9 becomes 3.
        int age = Math.max(0, Math.min(MAX_GROWTH, growth));
        if (item == Items.WHEAT_SEEDS) {
            // Doubling spreads the 0 to 3 growth over the 0 to 7 age, so growth 0, 1, 2, 3 shows
            // ages 0, 2, 4, 6. The cap at 7 is never reached with MAX_GROWTH at 3.
            return Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, Math.min(7, age * 2));
        }
        if (item == Items.BEETROOT_SEEDS) {
            // Beetroot age already runs 0 to 3, so growth is used unchanged.
            return Blocks.BEETROOTS.defaultBlockState().setValue(BeetrootBlock.AGE, age);
        }
        if (item == Items.PUMPKIN_SEEDS) {
            return Blocks.PUMPKIN_STEM.defaultBlockState().setValue(StemBlock.AGE, Math.min(7, age * 2));
        }
        if (item == Items.MELON_SEEDS) {
            return Blocks.MELON_STEM.defaultBlockState().setValue(StemBlock.AGE, Math.min(7, age * 2));
        }
        // Torchflower, pitcher and bamboo always draw their default state, whatever the growth.
        if (item == Items.TORCHFLOWER_SEEDS) {
            return Blocks.TORCHFLOWER_CROP.defaultBlockState();
        }
        if (item == Items.PITCHER_POD) {
            return Blocks.PITCHER_CROP.defaultBlockState();
        }
        if (item == Items.BAMBOO) {
            return Blocks.BAMBOO_SAPLING.defaultBlockState();
        }
        Block block = Block.byItem(item);
        // When an item has no block, it falls back to drawing wheat, so there is always something
        // to render.
        return block == Blocks.AIR ? Blocks.WHEAT.defaultBlockState() : block.defaultBlockState();
    }
}
