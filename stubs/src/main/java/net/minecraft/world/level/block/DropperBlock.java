// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class DropperBlock extends DispenserBlock {
    public static final MapCodec<DropperBlock> CODEC = simpleCodec(DropperBlock::new);

    public DropperBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DropperBlock> codec() {
        return CODEC;
    }
}
