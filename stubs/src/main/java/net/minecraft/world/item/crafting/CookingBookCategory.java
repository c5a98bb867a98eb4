// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * Lacks the game's stream codec and StringRepresentable.
 */
public enum CookingBookCategory {
    FOOD,
    BLOCKS,
    MISC;

    static final Codec<CookingBookCategory> CODEC = Codec.STRING.comapFlatMap(name -> Arrays.stream(values())
            .filter(category -> category.name().toLowerCase().equals(name)).findFirst()
            .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown category " + name)),
            category -> category.name().toLowerCase());
}
