/*
 * Pose-stack helpers that stretch a model head upward and fill the gap below it with a neck box.
 * transformHead raises the head by lift and scales it vertically about its own pivot. renderNeck
 * draws a one-pixel-tall cube at that same pivot, scaled to lift's height: a 64-texture box for
 * normal models or a wider 256-texture box for the dragon.
 */
package com.soldarel.client.outlawallay;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumSet;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public final class OutlawAllayHeadStretch {
    private static final ModelPart.Cube NECK = new ModelPart.Cube(
            24, 12, -2.0F, -1.0F, -2.0F, 4.0F, 1.0F, 4.0F, 0.0F, 0.0F, 0.0F,
            false, 64.0F, 64.0F, EnumSet.allOf(Direction.class));
    private static final ModelPart.Cube DRAGON_NECK = new ModelPart.Cube(
            192, 104, -4.0F, -1.0F, -4.0F, 8.0F, 1.0F, 8.0F, 0.0F, 0.0F, 0.0F,
            false, 256.0F, 256.0F, EnumSet.allOf(Direction.class));

    private OutlawAllayHeadStretch() {
    }

    public static void transformHead(ModelPart head, PoseStack poseStack, float lift, float elongation) {
        // Model part offsets are in pixels; dividing by 16 converts them to the block units the
        // pose stack uses.
        float originX = head.x / 16.0F;
        float originY = head.y / 16.0F;
        float originZ = head.z / 16.0F;
        poseStack.translate(0.0F, -lift, 0.0F);
        poseStack.translate(originX, originY, originZ);
        poseStack.scale(1.0F, elongation, 1.0F);
        poseStack.translate(-originX, -originY, -originZ);
    }

    public static void renderNeck(
            ModelPart head, PoseStack poseStack, VertexConsumer vertices,
            int packedLight, int packedOverlay, int color, float lift, boolean dragon
    ) {
        if (lift <= 0.001F || head.skipDraw) return;

        poseStack.pushPose();
        try {
            poseStack.translate(head.x / 16.0F, head.y / 16.0F, head.z / 16.0F);
            // The cube is one pixel (1/16 block) tall, so scaling Y by lift*16 makes it exactly
            // lift blocks tall; lift 0.36 gives a scale of 5.76.
            poseStack.scale(1.0F, lift * 16.0F, 1.0F);
            (dragon ? DRAGON_NECK : NECK).compile(poseStack.last(), vertices, packedLight, packedOverlay, color);
        } finally {
            poseStack.popPose();
        }
    }
}
