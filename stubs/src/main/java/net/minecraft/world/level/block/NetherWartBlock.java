// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class NetherWartBlock extends Block {
    public static final MapCodec<NetherWartBlock> CODEC = simpleCodec(NetherWartBlock::new);

    public NetherWartBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends NetherWartBlock> codec() {
        return CODEC;
    }
}
