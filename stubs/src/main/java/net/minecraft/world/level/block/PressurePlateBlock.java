// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class PressurePlateBlock extends Block {
    public static final MapCodec<PressurePlateBlock> CODEC = simpleCodec(PressurePlateBlock::new);

    public PressurePlateBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends PressurePlateBlock> codec() {
        return CODEC;
    }
}
