// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class TargetBlock extends Block {
    public static final MapCodec<TargetBlock> CODEC = simpleCodec(TargetBlock::new);

    public TargetBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends TargetBlock> codec() {
        return CODEC;
    }
}
