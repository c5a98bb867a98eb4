/*
 * Hooks two kinds of call inside LevelRenderer.renderSky. After the first sky-buffer draw, it
 * overlays a translucent triangle fan that runs from a zenith color out to a horizon ring. The fan
 * fades by jade influence times one minus light-bulb influence, and the render state it changes is
 * put back afterwards. Every setShaderTexture call in renderSky has its texture passed through
 * MidAutumnMoonFrames.texture, which may substitute a different one.
 */
package com.soldarel.mixin;

import com.soldarel.client.LightBulbAtmosphere;
import com.soldarel.client.jaderabbit.JadeRabbitAtmosphere;
import com.soldarel.client.jaderabbit.MidAutumnMoonFrames;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LevelRenderer.class)
public abstract class JadeRabbitSkyGradientMixin {
    /** Draws a blended jade gradient right after the first sky buffer is rendered. */
    @WrapOperation(method = "renderSky", at = @At(value = "INVOKE", ordinal = 0,
            target = "Lcom/mojang/blaze3d/vertex/VertexBuffer;drawWithShader(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lnet/minecraft/client/renderer/ShaderInstance;)V"))
    private void soldarel$gradient(VertexBuffer sky, Matrix4f view, Matrix4f projection,
                                      ShaderInstance shader, Operation<Void> original,
                                      Matrix4f levelView, Matrix4f levelProjection, float partial,
                                      Camera camera, boolean foggy, Runnable restoreSkyFog) {
        // The vanilla sky buffer is drawn first so the gradient lands on top of it; the parameters
        // after original are renderSky's own arguments, of which only partial and restoreSkyFog
        // are used.
        original.call(sky, view, projection, shader);

        // For example, a jade influence of 0.8 and a light-bulb influence of 0.25 give an alpha of
        // 0.8 × 0.75 = 0.6, while a light-bulb influence of 1.0 gives 0 and nothing is drawn.
        float blend = JadeRabbitAtmosphere.influence(partial) * (1.0F - LightBulbAtmosphere.influence(partial));
        // Returning here, before any render state is touched, means nothing needs restoring on
        // this path.
        if (blend <= 0.0F) return;

        // Copies the four current tint values so the setShaderColor call below cannot alter what
        // is restored in finally.
        float[] prior = RenderSystem.getShaderColor().clone();
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            // A white tint lets the vertex colors and the blend alpha show through unchanged.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            // Fog is switched off so it does not tint the gradient; restoreSkyFog in finally turns
            // sky fog back on for the rest of renderSky.
            FogRenderer.setupNoFog();

            BufferBuilder vertices = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLE_FAN,
                    DefaultVertexFormat.POSITION_COLOR);

            Vec3 top = JadeRabbitAtmosphere.DARK_SKY;
            Vec3 horizon = JadeRabbitAtmosphere.DARK_HORIZON;
            // The fan's center vertex sits 16 units above the camera and carries the zenith color
            // at the blend alpha.
            vertices.addVertex(view, 0.0F, 16.0F, 0.0F)
                    .setColor((float) top.x, (float) top.y, (float) top.z, blend);
            // The angles -180, -135, …, 180 give nine ring vertices; the first and last fall on
            // the same point, closing the fan into eight triangles around a ring of radius 512.
            for (int angle = -180; angle <= 180; angle += 45) {
                float radians = angle * Mth.DEG_TO_RAD;
                // Ring vertices share the center's height of 16, so the fan is a flat disc whose
                // color shades from zenith at the middle to horizon at the edge.
                vertices.addVertex(view, Mth.cos(radians) * 512.0F, 16.0F, Mth.sin(radians) * 512.0F)
                        .setColor((float) horizon.x, (float) horizon.y, (float) horizon.z, blend);
            }
            // The fan always has ten vertices, so buildOrThrow has data to build.
            BufferUploader.drawWithShader(vertices.buildOrThrow());
        } finally {
            // These run even if drawing throws: sky fog and the saved tint are restored, then the
            // position shader is bound and blending is turned off.
            restoreSkyFog.run();
            RenderSystem.setShaderColor(prior[0], prior[1], prior[2], prior[3]);
            RenderSystem.setShader(GameRenderer::getPositionShader);
            RenderSystem.disableBlend();
        }
    }

    /** On an ominous Mid-Autumn night the moon is drawn with the animated frames. */
    @WrapOperation(method = "renderSky", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderTexture(ILnet/minecraft/resources/ResourceLocation;)V"))
    private void soldarel$moonFrames(int unit, ResourceLocation texture, Operation<Void> original) {
        // The target has no ordinal, so every setShaderTexture call in renderSky goes through
        // texture(), which receives the texture vanilla asked for and returns the one to bind.
        original.call(unit, MidAutumnMoonFrames.texture(texture));
    }
}
