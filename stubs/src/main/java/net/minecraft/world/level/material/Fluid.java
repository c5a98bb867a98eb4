// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid; each has one held state, its source. */
public class Fluid implements Holder.Owner<Fluid> {
    private final Holder.Reference<Fluid> builtInRegistryHolder = new Holder.Reference<>();
    private final FluidState defaultFluidState;
    private final Supplier<BlockState> legacyBlock;

    Fluid(int amount, Supplier<BlockState> legacyBlock) {
        this.defaultFluidState = new FluidState(this, amount);
        this.legacyBlock = legacyBlock;
    }

    @Override
    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return builtInRegistryHolder;
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    protected BlockState createLegacyBlock(FluidState state) {
        return legacyBlock.get();
    }
}
