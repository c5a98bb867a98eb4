/*
 * During the translucent-block stage, this draws a semi-transparent blue line box around the bag
 * being dragged, taking the box from UreaBagClientInput.previewBox and drawing nothing when no
 * drag is active.
 */
package com.soldarel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class UreaBagPreviewRenderer {
    private UreaBagPreviewRenderer() {}

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        AABB box = UreaBagClientInput.previewBox();
        if (box == null) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        // The preview box is in world coordinates, so it is shifted by the camera position before
        // drawing.
        AABB relative = box.move(-camera.x, -camera.y, -camera.z);
        PoseStack poseStack = event.getPoseStack();
        VertexConsumer lines = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());
        LevelRenderer.renderLineBox(poseStack, lines, relative, 0.15f, 0.55f, 1.0f, 0.75f);
        // Ending the lines batch here makes the outline draw within this stage.
        Minecraft.getInstance().renderBuffers().bufferSource().endBatch(RenderType.lines());
    }
}
