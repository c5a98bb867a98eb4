// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class CocoaBlock extends Block {
    public static final MapCodec<CocoaBlock> CODEC = simpleCodec(CocoaBlock::new);

    public CocoaBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CocoaBlock> codec() {
        return CODEC;
    }
}
