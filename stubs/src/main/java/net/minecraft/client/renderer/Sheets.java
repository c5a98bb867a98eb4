// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public class Sheets {
    private static final RenderType ITEM_ENTITY_TRANSLUCENT_CULL = RenderType.itemEntityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);

    public static RenderType translucentItemSheet() {
        return ITEM_ENTITY_TRANSLUCENT_CULL;
    }
}
