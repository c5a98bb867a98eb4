/*
 * After entities are rendered, this draws every falling urea bag block as a full-bright packed
 * cube through UreaBagRenderer.renderBagCube. Each cube is scaled to the height saved in the block
 * data of the falling entity. Positions are interpolated between the last and current tick and
 * made relative to the camera, which matches the pose stack this stage provides.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class UreaBagFallingBlockGhostRenderer {
    private UreaBagFallingBlockGhostRenderer() {}

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || Minecraft.getInstance().level == null) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = Minecraft.getInstance().renderBuffers().bufferSource();

        for (Entity entity : Minecraft.getInstance().level.entitiesForRendering()) {
            if (!(entity instanceof FallingBlockEntity falling) || !falling.getBlockState().is(Soldarel.UREA_BAG.get())) {
                continue;
            }
            // Interpolating between the old and current position keeps motion smooth between
            // ticks, and subtracting the camera gives camera-relative coordinates.
            double x = Mth.lerp(partialTick, falling.xOld, falling.getX()) - camera.x;
            double y = Mth.lerp(partialTick, falling.yOld, falling.getY()) - camera.y;
            double z = Mth.lerp(partialTick, falling.zOld, falling.getZ()) - camera.z;
            poseStack.pushPose();
            // The entity position is the centre of the block, but the cube model spans 0 to 1 from
            // its corner, so x and z are shifted back by half a block.
            poseStack.translate(x - 0.5, y, z - 0.5);
            UreaBagRenderer.renderBagCube(
                    poseStack,
                    buffer,
                    LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY,
                    fallingBagHeight(falling)
            );
            poseStack.popPose();
        }
        // The buffer is flushed once, after all bags have been queued.
        buffer.endBatch();
    }

    /**
     * A stored PackedHeight of 6.0 is clamped to 4.25, and one of 0.05 is raised to 0.125; with no
     * data or no tag, the bag is drawn one full block tall.
     */
    private static float fallingBagHeight(FallingBlockEntity entity) {
        // Tag type 5 is a float tag
        if (entity.blockData != null && entity.blockData.contains("PackedHeight", 5)) {
            return Mth.clamp(entity.blockData.getFloat("PackedHeight"), 0.125f, 4.25f);
        }
        return 1.0f;
    }
}
