// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(0, () -> Blocks.AIR.defaultBlockState()));
    public static final Fluid WATER = register("water", new Fluid(8, () -> Blocks.WATER.defaultBlockState()));
    public static final Fluid LAVA = register("lava", new Fluid(8, () -> Blocks.LAVA.defaultBlockState()));

    private static Fluid register(String id, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, id, fluid);
    }
}
