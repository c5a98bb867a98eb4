/*
 * Each frame after particles, this draws a translucent tube textured with the water flow sprite
 * for every living entity within 64 blocks of the camera that is using a water gun that still
 * holds liquid. Each tube runs from the start to the end of the traced jet. The class subscribes
 * itself to the client event bus. The jet takes the biome water colour unless the gun carries
 * effects, in which case it takes the liquid colour. tube builds the jet as an eight-sided prism
 * in segments of 0.75 blocks, and vertex writes each corner.
 */
package com.soldarel.client;

import com.soldarel.content.energy.EnergyContent;
import com.soldarel.content.watergun.WaterGunItem;
import com.soldarel.content.watergun.WaterJetTrace;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class WaterJetRenderer {
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || mc.level == null) return;
        PoseStack poses = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        poses.pushPose();
        // Translating by the negative camera position lets world coordinates be passed straight to
        // the vertices.
        poses.translate(-camera.x, -camera.y, -camera.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The block atlas backs the water flow sprite, and a translucent entity type lets the
        // alpha in the colour blend.
        RenderType type = RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
        VertexConsumer vertices = buffers.getBuffer(type);
        TextureAtlasSprite sprite = mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(ResourceLocation.withDefaultNamespace("block/water_flow"));
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity user) || !user.isUsingItem()
                    || !user.getUseItem().is(EnergyContent.WATER_GUN.get())
                    || WaterGunItem.amount(user.getUseItem()) <= 0 || user.distanceToSqr(camera) > 4096) continue;
            WaterJetTrace.Trace trace = WaterJetTrace.trace(user, partial);
            // A squared length under 0.0001 means a jet shorter than 0.01 blocks, which is not
            // drawn.
            if (trace.start().distanceToSqr(trace.end()) < 0.0001) continue;
            Vec3 start = trace.start();
            // In first person, start the jet at the hand holding the gun instead of the eye
            if (user == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
                Vec3 look = user.getViewVector(partial);
                double yaw = Math.toRadians(user.getYRot());
                // This is a horizontal unit vector perpendicular to the yaw; at yaw 0 it is (-1,
                // 0, 0).
                Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
                // The test is true for a right main arm using the main hand, or a left main arm
                // using the off hand.
                boolean rightHand = (user.getMainArm() == HumanoidArm.RIGHT) == (user.getUsedItemHand() == InteractionHand.MAIN_HAND);
                // The jet starts 0.55 ahead of the eye, 0.35 to the gun side and 0.10 below it.
                start = user.getEyePosition(partial)
                        .add(look.scale(0.55))
                        .add(right.scale(rightHand ? 0.35 : -0.35))
                        .add(0.0, -0.10, 0.0);
            }
            int color = WaterGunItem.effects(user.getUseItem()).isEmpty()
                    ? BiomeColors.getAverageWaterColor(mc.level, user.blockPosition())
                    : WaterGunItem.liquidColor(user.getUseItem());
            // Light is sampled at the block that contains the jet start, and that value is used
            // for the whole tube.
            int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(start));
            // The radius is 0.045, and OR-ing in 0xC0000000 sets the alpha byte to 0xC0, about 75
            // percent opaque.
            tube(poses.last(), vertices, start, trace.end(), 0.045, 0xC0000000 | color, sprite, light);
        }
        // The batch for this render type is ended before the pose is popped, so the buffered
        // vertices are drawn with the camera translation they were built with.
        buffers.endBatch(type);
        poses.popPose();
    }

    public static void tube(PoseStack.Pose pose, VertexConsumer vertices, Vec3 start, Vec3 end,
                            double radius, int color, TextureAtlasSprite sprite, int light) {
        Vec3 delta = end.subtract(start);
        if (delta.lengthSqr() < 0.0001) return;
        double length = delta.length();
        Vec3 axis = delta.normalize();
        // Crossing with Y would degenerate for a near-vertical jet, so the X axis is used whenever
        // the jet is more than 0.95 vertical; basis and up then form a frame perpendicular to the
        // jet.
        Vec3 basis = axis.cross(Math.abs(axis.y) > 0.95 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).normalize();
        Vec3 up = axis.cross(basis).normalize();
        // The length is split into 0.75-block pieces with a shorter last one; for example, 2.0
        // becomes 0.75, 0.75 and 0.5, and v1 for the last piece covers only 2/3 of the sprite so
        // the texture is not stretched.
        for (double distance = 0.0; distance < length; distance += 0.75) {
            double segment = Math.min(0.75, length - distance);
            Vec3 from = start.add(axis.scale(distance));
            Vec3 to = from.add(axis.scale(segment));
            float v0 = sprite.getV(0.0f);
            float v1 = sprite.getV((float) (segment / 0.75));
            // Each of the 8 sides spans a quarter of pi, and u runs from side/8 to (side+1)/8, so
            // the sprite wraps once around the tube.
            for (int side = 0; side < 8; side++) {
                double a = Math.PI * side / 4.0;
                double b = Math.PI * (side + 1) / 4.0;
                Vec3 normalA = basis.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
                Vec3 normalB = basis.scale(Math.cos(b)).add(up.scale(Math.sin(b)));
                Vec3 offsetA = normalA.scale(radius);
                Vec3 offsetB = normalB.scale(radius);
                float u0 = sprite.getU(side / 8.0f);
                float u1 = sprite.getU((side + 1) / 8.0f);
                // The four corners of each quad are written from-A, to-A, to-B, from-B, so
                // adjacent quads share edges.
                vertex(pose, vertices, from.add(offsetA), color, u0, v0, normalA, light);
                vertex(pose, vertices, to.add(offsetA), color, u0, v1, normalA, light);
                vertex(pose, vertices, to.add(offsetB), color, u1, v1, normalB, light);
                vertex(pose, vertices, from.add(offsetB), color, u1, v0, normalB, light);
            }
        }
    }

    /**
     * Normals point radially out from the jet axis, so lighting shades the tube smoothly around
     * its circumference.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer vertices, Vec3 point, int color,
                               float u, float v, Vec3 normal, int light) {
        vertices.addVertex(pose.pose(), (float) point.x, (float) point.y, (float) point.z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
