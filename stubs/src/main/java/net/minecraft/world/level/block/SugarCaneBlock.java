// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class SugarCaneBlock extends Block {
    public static final MapCodec<SugarCaneBlock> CODEC = simpleCodec(SugarCaneBlock::new);

    public SugarCaneBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SugarCaneBlock> codec() {
        return CODEC;
    }
}
