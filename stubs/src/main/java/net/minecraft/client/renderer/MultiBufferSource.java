// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Hands out builders that drop their vertices: nothing is drawn. */
    class BufferSource implements MultiBufferSource {
        protected BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new BufferBuilder();
        }

        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}
