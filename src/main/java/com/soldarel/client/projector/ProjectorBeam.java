/*
 * Draws the projector's translucent beam as a square frustum, from just above the block to y 3.65,
 * widening from half-width 0.085 to 1.05 around the block centre. render emits quads into a single
 * beam-type buffer: banded side faces that fade upward, thin edge rays, fixed rings near base and
 * top, a top cap and an upward-scanning ring. A point on the beam is a corner plus a height
 * fraction t, and every alpha is scaled by a pulsing strength.
 */
package com.soldarel.client.projector;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

final class ProjectorBeam {
    private static final float BOTTOM = 1.015f;
    private static final float TOP = 3.65f;
    private static final float SMALL = 0.085f;
    private static final float WIDE = 1.05f;
    private static final float[][] CORNERS = {
            {-1.0f, -1.0f}, {1.0f, -1.0f}, {1.0f, 1.0f}, {-1.0f, 1.0f}
    };

    static void render(PoseStack poses, MultiBufferSource buffers, float seconds, float strength) {
        VertexConsumer vertices = buffers.getBuffer(ProjectionRenderTypes.beam());
        Matrix4f pose = poses.last().pose();
        // Pulse swings between 0.84 and 1.0 times strength.
        float pulse = strength * (0.92f + 0.08f * Mth.sin(seconds * 1.7f));
        for (int side = 0; side < 4; side++) {
            for (int band = 0; band < 6; band++) {
                float lower = band / 6.0f;
                float upper = (band + 1) / 6.0f;
                // Band alpha runs 44 at the base to 14 at the top; with pulse 1, band 0 gets 44
                // below and round(44 - 30/6) = 39 above.
                face(vertices, pose, side, lower, upper,
                        Math.round(Mth.lerp(lower, 44.0f, 14.0f) * pulse),
                        Math.round(Mth.lerp(upper, 44.0f, 14.0f) * pulse));
            }
            float[] corner = corner(side);
            // Two rays per corner, offset along x and along z, read as a thin cross along each
            // edge.
            ray(vertices, pose, corner[0], corner[1], 0.008f, 0.0f, pulse);
            ray(vertices, pose, corner[0], corner[1], 0.0f, 0.008f, pulse);
        }
        ring(vertices, pose, 0.012f, 0.009f, Math.round(65.0f * pulse));
        ring(vertices, pose, 0.99f, 0.003f, Math.round(22.0f * pulse));
        // Four corner points at t = 1 form one quad spanning the top opening.
        for (int side = 0; side < 4; side++)
            point(vertices, pose, corner(side), 1.0f, Math.round(10.0f * pulse));
        // The scan ring climbs every 1/0.24, about 4.17 seconds; its alpha follows sin, so it is
        // zero at both ends and brightest mid-height.
        float scan = (seconds * 0.24f) % 1.0f;
        ring(vertices, pose, scan, 0.006f, Math.round(44.0f * pulse * Mth.sin(scan * Mth.PI)));
    }

    private static float[] corner(int side) {
        // The mask wraps side 4 back to corner 0, closing the loop in face.
        return CORNERS[side & 3];
    }

    private static void face(VertexConsumer out, Matrix4f pose, int side, float lower, float upper, int a, int b) {
        float[] from = corner(side);
        float[] to = corner(side + 1);
        point(out, pose, from, lower, a);
        point(out, pose, to, lower, a);
        point(out, pose, to, upper, b);
        point(out, pose, from, upper, b);
    }

    private static void ring(VertexConsumer out, Matrix4f pose, float t, float halfThickness, int alpha) {
        // Clamping keeps rings at the ends inside the beam, so the ring at 0.99 reaches only to
        // 1.0.
        float lower = Math.max(0.0f, t - halfThickness);
        float upper = Math.min(1.0f, t + halfThickness);
        for (int side = 0; side < 4; side++) face(out, pose, side, lower, upper, alpha, alpha);
    }

    private static void point(VertexConsumer out, Matrix4f pose, float[] corner, float t, int alpha) {
        // Width and height share t, so each point lies on the frustum's slanted edge.
        float width = Mth.lerp(t, SMALL, WIDE);
        vertex(out, pose, 0.5f + corner[0] * width, Mth.lerp(t, BOTTOM, TOP), 0.5f + corner[1] * width, alpha);
    }

    private static void ray(VertexConsumer out, Matrix4f pose, float x, float z, float dx, float dz, float strength) {
        // Rays are bright at the base (70) and faint at the top (18).
        int low = Math.round(70.0f * strength);
        int high = Math.round(18.0f * strength);
        vertex(out, pose, 0.5f + x * SMALL - dx, BOTTOM, 0.5f + z * SMALL - dz, low);
        vertex(out, pose, 0.5f + x * SMALL + dx, BOTTOM, 0.5f + z * SMALL + dz, low);
        vertex(out, pose, 0.5f + x * WIDE + dx, TOP, 0.5f + z * WIDE + dz, high);
        vertex(out, pose, 0.5f + x * WIDE - dx, TOP, 0.5f + z * WIDE - dz, high);
    }

    private static void vertex(VertexConsumer out, Matrix4f pose, float x, float y, float z, int alpha) {
        out.addVertex(pose, x, y, z).setColor(164, 230, 255, alpha);
    }

    private ProjectorBeam() { }
}
