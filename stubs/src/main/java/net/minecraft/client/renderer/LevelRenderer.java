// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.AABB;

/** Draws nothing; light is not computed (0). */
public class LevelRenderer {
    /**
     * Minecraft instead packs the block and sky light found at pos.
     */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return 0;
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box,
                                     float red, float green, float blue, float alpha) {
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, double minX, double minY,
                                     double minZ, double maxX, double maxY, double maxZ,
                                     float red, float green, float blue, float alpha) {
    }

    public void needsUpdate() {
    }
}
