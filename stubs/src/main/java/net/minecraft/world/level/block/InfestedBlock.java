// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

public class InfestedBlock extends Block {
    private final Block hostBlock;

    public InfestedBlock(Block hostBlock, Properties properties) {
        super(properties);
        this.hostBlock = hostBlock;
    }

    @Override
    protected MapCodec<? extends InfestedBlock> codec() {
        return simpleCodec(properties -> new InfestedBlock(hostBlock, properties));
    }

    public BlockState hostStateByInfested(BlockState infested) {
        // Ignores the argument; the game copies its properties onto the host state.
        return hostBlock.defaultBlockState();
    }
}
