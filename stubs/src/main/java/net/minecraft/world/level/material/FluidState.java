// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Compares the fluid above with ==. The game uses isSame instead, which also counts the
     * flowing and still forms of one fluid as the same fluid.
     */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return isEmpty() ? 0.0F : level.getFluidState(pos.above()).getType() == fluid ? 1.0F : amount / 9.0F;
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.builtInRegistryHolder().is(tag);
    }

    public float getExplosionResistance() {
        return isEmpty() ? 0.0F : 100.0F;
    }

    public BlockState createLegacyBlock() {
        return fluid.createLegacyBlock(this);
    }
}
