// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

/** Light is not propagated here: the sky is fully lit everywhere and blocks give no light. */
public class LevelLightEngine {
    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? pos -> 15 : pos -> 0;
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getLayerListener(LightLayer.SKY).getLightValue(pos) - skyDarken, getLayerListener(LightLayer.BLOCK).getLightValue(pos));
    }
}
