/*
 * Draws pencil art onto placed banners, injected before the first popPose in the banner render.
 * The art's page 0 goes on the front of the flag and page 1 on the back. Both are built from flat
 * coloured quads in the flag part's transformed space, using the text background render type. Each
 * run of same-ink pixels in a row becomes one quad.
 */
package com.soldarel.mixin;

import com.soldarel.content.pencil.DrawingSurface;
import com.soldarel.content.pencil.PencilArt;
import com.soldarel.content.pencil.SignDrawing;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.world.level.block.entity.BannerBlockEntity;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BannerRenderer.class)
public abstract class PencilBannerRendererMixin {
    @Shadow
    @Final
    private ModelPart flag;

    /** Draws the banner's first page on the front of the flag and its second page on the back,
     *  in the flag's model space. */
    @Inject(method = "render(Lnet/minecraft/world/level/block/entity/BannerBlockEntity;FLcom/"
            + "mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;"
            + "II)V",
            at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V", ordinal = 0))
    private void soldarel$drawBanner(BannerBlockEntity banner, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        PencilArt art = PencilArt.banner(banner);
        // A banner with no images draws nothing and leaves the pose untouched.
        if (art.images().isEmpty()) return;
        // The extra push and pop keep the flag transform from leaking into the vanilla pose popped
        // right after this injection.
        pose.pushPose();
        flag.translateAndRotate(pose);
        soldarel$face(pose, buffers, light, art.page(0, DrawingSurface.BANNER), true);
        soldarel$face(pose, buffers, light, art.page(1, DrawingSurface.BANNER), false);
        pose.popPose();
    }

    @Unique
    private static void soldarel$face(PoseStack pose, MultiBufferSource buffers, int light,
            SignDrawing image, boolean front) {
        if (image.isEmpty()) return;
        Matrix4f matrix = pose.last().pose();
        VertexConsumer vertices = buffers.getBuffer(RenderType.textBackground());
        // Depths are in model pixels divided by 16 to give block units: the front sits at -2.025
        // px and the back at -0.975 px.
        float z = (front ? -2.025F : -0.975F) / 16F;
        // The image spans 20 px of width whatever its resolution, and the back face is mirrored by
        // the negative scale; for width 40, xScale is 20 / 640 = 0.03125.
        float xScale = (front ? 20F : -20F) / (16 * image.width());
        // The image spans 40 px of height; for height 80, yScale is 40 / 1280 = 0.03125.
        float yScale = 40F / (16 * image.height());
        image.forEachSpan((left, right, row, ink) -> {
            // Columns are centred on the flag: with width 40 and xScale 0.03125, left 0 maps to
            // -0.625 blocks and column 40 maps to +0.625, so the image covers -10 px to +10 px.
            float x0 = (left - image.width() / 2F) * xScale;
            float x1 = (right - image.width() / 2F) * xScale;
            // Row 0 starts at y 0, the flag part's origin, and each row adds one yScale step.
            float y0 = row * yScale;
            float y1 = (row + 1) * yScale;
            int argb = ink.argb(false);
            // Four vertices per span form one quad at depth z, all in the same colour and light.
            vertices.addVertex(matrix, x0, y0, z).setColor(argb).setLight(light);
            vertices.addVertex(matrix, x0, y1, z).setColor(argb).setLight(light);
            vertices.addVertex(matrix, x1, y1, z).setColor(argb).setLight(light);
            vertices.addVertex(matrix, x1, y0, z).setColor(argb).setLight(light);
        });
    }
}
