// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A post-processing chain; nothing is drawn. */
public class PostChain implements AutoCloseable {
    public PostChain(TextureManager textureManager, ResourceProvider resourceProvider, RenderTarget screenTarget,
                     ResourceLocation location) throws IOException {
    }

    public void resize(int width, int height) {
    }

    public void setUniform(String name, float value) {
    }

    public void process(float partialTick) {
    }

    @Override
    public void close() {
    }
}
