// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /**
     * Only closes the mesh. The game also uploads and draws it.
     */
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
