// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class TntBlock extends Block {
    public static final MapCodec<TntBlock> CODEC = simpleCodec(TntBlock::new);

    public TntBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends TntBlock> codec() {
        return CODEC;
    }
}
