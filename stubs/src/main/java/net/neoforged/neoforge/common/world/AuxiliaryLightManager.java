// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.common.world;

import net.minecraft.core.BlockPos;

/** Extra light values that blocks of a chunk set for positions. */
public interface AuxiliaryLightManager {
    void setLightAt(BlockPos pos, int value);

    int getLightAt(BlockPos pos);
}
