// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class SweetBerryBushBlock extends Block {
    public static final MapCodec<SweetBerryBushBlock> CODEC = simpleCodec(SweetBerryBushBlock::new);

    public SweetBerryBushBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SweetBerryBushBlock> codec() {
        return CODEC;
    }
}
