/*
 * Paints the pencil drawing of each sign face onto the sign, hooked in just before
 * renderSignWithText pops its pose so the sign's transforms still apply. For each non-empty face
 * it moves to where that face's text sits, stretches a 96 by 40 drawing grid over the four-line
 * text area, and emits one colored quad for every horizontal span the drawing reports.
 */
package com.soldarel.mixin;

import com.soldarel.content.pencil.SignDrawing;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.SignRenderer;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SignRenderer.class)
public abstract class PencilSignRendererMixin {
    @Shadow abstract Vec3 getTextOffset();
    @Shadow private void translateSignText(PoseStack pose, boolean front, Vec3 offset) {
        // Placeholder body; Mixin binds calls to SignRenderer's own translateSignText.
        throw new AssertionError();
    }

    @Inject(
            method = "renderSignWithText",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V")
    )
    private void soldarel$drawFaces(
            SignBlockEntity sign,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay,
            BlockState state,
            SignBlock signBlock,
            WoodType wood,
            Model model,
            CallbackInfo ci
    ) {
        // Front and back each push and pop their own pose, so the second face starts from the same
        // sign transform as the first.
        soldarel$drawFace(sign, true, pose, buffers, light);
        soldarel$drawFace(sign, false, pose, buffers, light);
    }

    @Unique
    private void soldarel$drawFace(
            SignBlockEntity sign,
            boolean front,
            PoseStack pose,
            MultiBufferSource buffers,
            int light
    ) {
        SignDrawing drawing = SignDrawing.get(sign, front);
        // An empty face returns before touching the pose stack or asking for a buffer.
        if (drawing.isEmpty()) return;

        pose.pushPose();
        this.translateSignText(pose, front, this.getTextOffset());
        int width = sign.getMaxTextLineWidth();
        int height = 4 * sign.getTextLineHeight();
        // Moves the origin from the text centre to the top-left corner of the text area and shifts
        // 0.05 along z, so the quads sit apart from the text plane.
        pose.translate(-width / 2.0F, -height / 2.0F, 0.05F);
        // Maps the 96 by 40 drawing grid onto the text area; for example, with width 90 and line
        // height 10 the scale is 0.9375 by 1.0, so grid x 96 lands on 90 and grid y 40 on 40.
        pose.scale(width / 96.0F, height / 40.0F, 1.0F);

        // Each span becomes one untextured, colored quad one drawing row high.
        Matrix4f matrix = pose.last().pose();
        // One buffer is fetched per face and shared by all of its spans.
        VertexConsumer vertices = buffers.getBuffer(RenderType.textBackground());
        drawing.forEachSpan((left, right, row, ink) -> {
            int color = ink.argb(false);
            // Vertices go top-left, bottom-left, bottom-right, top-right, so a span covers x from
            // left to right and y from row to row plus one in grid units.
            vertices.addVertex(matrix, left, row, 0.0F).setColor(color).setLight(light);
            vertices.addVertex(matrix, left, row + 1, 0.0F).setColor(color).setLight(light);
            vertices.addVertex(matrix, right, row + 1, 0.0F).setColor(color).setLight(light);
            vertices.addVertex(matrix, right, row, 0.0F).setColor(color).setLight(light);
        });
        pose.popPose();
    }
}
