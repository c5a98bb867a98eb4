// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 part of a chunk; its blocks are held once one is not air. */
public class LevelChunkSection {
    private BlockState[] states;
    private int nonEmptyBlockCount;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states == null ? null : states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        if (states == null) {
            states = new BlockState[4096];
        }
        states[index(x, y, z)] = state;
        nonEmptyBlockCount += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    /**
     * Tests only the blocks the section actually holds, plus air while the section is not full.
     * The game instead tests the section's palette, which can still list states that are no longer
     * placed, so it may answer true where this stub answers false.
     */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        if (predicate.test(Blocks.AIR.defaultBlockState()) && nonEmptyBlockCount < 4096) {
            return true;
        }
        if (states != null) {
            for (BlockState state : states) {
                if (state != null && predicate.test(state)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }
}
