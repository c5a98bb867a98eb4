// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class CarvedPumpkinBlock extends Block {
    public static final MapCodec<CarvedPumpkinBlock> CODEC = simpleCodec(CarvedPumpkinBlock::new);

    public CarvedPumpkinBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CarvedPumpkinBlock> codec() {
        return CODEC;
    }
}
