/*
 * Draws range rings in the world after translucent blocks, only while the current snapshot is
 * valid and has an owner. Each non-suspended facility within 128 blocks of the camera gets three
 * circles of radius 16 around its block center, one in each axis plane, each built from 48 line
 * segments. All segments go into the shared line buffer, which is flushed once at the end. The
 * color tells park facilities apart from the others.
 */
package com.soldarel.client.amusement;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

final class AmusementRangeOverlay {
    /**
     * Segments per circle; each facility drawn costs 3 × 48 = 144 segments, or 288 vertices.
     */
    private static final int SEGMENTS = 48;

    private AmusementRangeOverlay() {}

    static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        AmusementSnapshot view = AmusementClient.current();
        if (!AmusementClient.valid(view) || view.owner() == null) return;
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Shifting by the negative camera position lets vertices be given in world coordinates.
        pose.translate(-camera.x, -camera.y, -camera.z);
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        for (AmusementSnapshot.Facility facility : view.facilities()) {
            Vec3 center = facility.pos().getCenter();
            // Compares squared distances to avoid a square root: 128 * 128 = 16384.
            if (facility.suspended() || center.distanceToSqr(camera) > 128 * 128) continue;
            for (int plane = 0; plane < 3; plane++) for (int i = 0; i < SEGMENTS; i++) {
                Vec3 a = point(center, plane, i * Math.PI * 2 / SEGMENTS);
                Vec3 b = point(center, plane, (i + 1) * Math.PI * 2 / SEGMENTS);
                // The lines render type needs a normal on each vertex; here it is the segment's
                // direction.
                Vec3 normal = b.subtract(a).normalize();
                vertex(lines, pose, a, normal, facility.park());
                vertex(lines, pose, b, normal, facility.park());
            }
        }
        // Flushes the lines before popping the pose.
        buffers.endBatch(RenderType.lines());
        pose.popPose();
    }

    private static Vec3 point(Vec3 center, int plane, double angle) {
        double x = Math.cos(angle) * 16;
        double y = Math.sin(angle) * 16;
        // Plane 0 offsets (x, 0, y) in XZ, plane 1 offsets (x, y, 0) in XY, plane 2 offsets (0, x,
        // y) in YZ; at angle 0, plane 0 gives center + (16, 0, 0).
        return center.add(plane == 2 ? 0 : x, plane == 0 ? 0 : plane == 1 ? y : x, plane == 0 || plane == 2 ? y : 0);
    }

    private static void vertex(VertexConsumer out, PoseStack pose, Vec3 point, Vec3 normal, boolean park) {
        // Park facilities are drawn light blue (0.35, 0.85, 1.0) and other facilities amber (0.95,
        // 0.72, 0.25), both at alpha 0.65.
        out.addVertex(pose.last(), (float) point.x, (float) point.y, (float) point.z)
                .setColor(park ? 0.35F : 0.95F, park ? 0.85F : 0.72F, park ? 1.0F : 0.25F, 0.65F)
                .setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
