// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Counts the players that have a container open; the stand-in tracks no open menus. */
public abstract class ContainerOpenersCounter {
    public void recheckOpeners(Level level, BlockPos pos, BlockState state) {
    }
}
