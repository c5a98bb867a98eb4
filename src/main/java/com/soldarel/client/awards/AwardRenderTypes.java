/*
 * Defines the one render type the certificate quads use, subclassing RenderType only to reach its
 * protected create factory and state constants; the private constructor is never called inside the
 * class.
 */
package com.soldarel.client.awards;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/** Untextured translucent paper quads with lightmap, drawn without face culling. */
public abstract class AwardRenderTypes extends RenderType {
    /**
     * Vertices carry only position, color and lightmap, matching what quad emits. Translucent
     * blending applies, culling is off so both faces draw, and the buffer size is 4096.
     */
    public static final RenderType PAPER = create("soldarel_award_paper",
            DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS, 4096, false, false,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_TEXT_BACKGROUND_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(LIGHTMAP)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    private AwardRenderTypes() {
        super("unused", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS, 4096,
                false, false, () -> {
                }, () -> {
                });
    }
}
