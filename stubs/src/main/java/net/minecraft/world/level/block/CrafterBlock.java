// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class CrafterBlock extends Block {
    public static final MapCodec<CrafterBlock> CODEC = simpleCodec(CrafterBlock::new);

    public CrafterBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CrafterBlock> codec() {
        return CODEC;
    }
}
