// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.renderer.texture;

/** A sprite spanning its whole atlas: u and v pass through. */
public class TextureAtlasSprite {
    /**
     * Minecraft maps u into the sprite's bounds on its atlas.
     */
    public float getU(float u) {
        return u;
    }

    public float getV(float v) {
        return v;
    }
}
