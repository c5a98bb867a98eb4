// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class FarmBlock extends Block {
    public static final MapCodec<FarmBlock> CODEC = simpleCodec(FarmBlock::new);

    public FarmBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends FarmBlock> codec() {
        return CODEC;
    }
}
