/*
 * Wraps a buffer source so every requested render type is swapped for the translucent item sheet,
 * and each vertex colour is multiplied by fixed orange channel factors. Callers draw an item model
 * through it after a normal pass. The returned consumer passes position, UVs, lightmap, overlay
 * and normal through unchanged, and only scales colour. Each getBuffer call makes a new wrapper
 * that holds only the delegate consumer.
 */
package com.soldarel.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

/**
 * Re-draws an item model as a translucent orange film over the first pass: every layer goes to the
 * translucent item sheet with its colour multiplied by the ginger orange of {@link GingerGuiDecorator}.
 */
public class OrangeTintBufferSource implements MultiBufferSource {
    /**
     * Channel factors out of 255. Each incoming channel is scaled by factor/255, so opaque white
     * (255,255,255,255) becomes (255,142,38,96).
     */
    private static final int RED = 0xFF;
    private static final int GREEN = 0x8E;
    private static final int BLUE = 0x26;
    private static final int ALPHA = 0x60;

    private final MultiBufferSource delegate;

    public OrangeTintBufferSource(MultiBufferSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        // The requested render type is ignored, so every layer lands in the translucent sheet,
        // where the reduced alpha blends over the first pass.
        return new Tinted(delegate.getBuffer(Sheets.translucentItemSheet()));
    }

    private record Tinted(VertexConsumer delegate) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Multiplying before dividing keeps integer precision. For example, green 200 gives
            // 200*142/255 = 111, truncated. Inputs in 0..255 stay far from int overflow.
            delegate.setColor(red * RED / 255, green * GREEN / 255, blue * BLUE / 255, alpha * ALPHA / 255);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }
}
