// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

public abstract class SignBlock extends Block {
    public SignBlock(Properties properties) {
        super(properties);
    }
}
