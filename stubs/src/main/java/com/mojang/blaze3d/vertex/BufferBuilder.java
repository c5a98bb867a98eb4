// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package com.mojang.blaze3d.vertex;

import javax.annotation.Nullable;

/** Takes vertices and drops them: nothing is drawn. */
public class BufferBuilder implements VertexConsumer {
    private int vertices;

    @Nullable
    public MeshData build() {
        // The mesh built here holds no vertex or index data, unlike Minecraft's, which carries the
        // written vertices on to the upload.
        return vertices == 0 ? null : new MeshData();
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return mesh;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
