/*
 * Wraps a buffer source so vertices pass through only while the Scope reports drawing. Each
 * consumer it hands out checks context.drawing() on every addVertex, then either forwards that
 * vertex and its attributes or drops them. The real buffer is requested lazily on the first
 * accepted vertex, so a render type whose vertices are all dropped never asks the target for one.
 */
package com.soldarel.client.vermin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

final class VerminHeadBuffers implements MultiBufferSource {
    private final MultiBufferSource target;
    private final VerminRendering.Scope context;

    VerminHeadBuffers(MultiBufferSource target,
            VerminRendering.Scope context) {
        this.target = target;
        this.context = context;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // A new filtering consumer is made per call, so each keeps its own output and accept flag.
        return new VertexConsumer() {
            private VertexConsumer output;
            private boolean accepting;

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                // The decision is stored per vertex, so the attribute calls that follow addVertex
                // go wherever their vertex went.
                accepting = context.drawing();
                if (!accepting) return this;
                if (output == null) output = target.getBuffer(type);
                output.addVertex(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                if (accepting) output.setColor(r, g, b, a);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                if (accepting) output.setUv(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                if (accepting) output.setUv1(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                if (accepting) output.setUv2(u, v);
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                if (accepting) output.setNormal(x, y, z);
                return this;
            }
        };
    }
}
