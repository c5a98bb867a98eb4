// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public RenderBuffers(int sectionBufferCount) {
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
