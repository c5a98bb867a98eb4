// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.common.world;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** A chunk's extra light values, held by position. */
public final class LevelChunkAuxiliaryLightManager implements AuxiliaryLightManager {
    /**
     * In memory only; NeoForge's is saved with the chunk.
     */
    private final Map<BlockPos, Integer> lights = new HashMap<>();

    @Override
    public void setLightAt(BlockPos pos, int value) {
        if (value <= 0) {
            lights.remove(pos.immutable());
        } else {
            lights.put(pos.immutable(), Math.min(value, 15));
        }
    }

    @Override
    public int getLightAt(BlockPos pos) {
        return lights.getOrDefault(pos, 0);
    }
}
