/*
 * Supplies the render types for projector beams and projected entities. register loads four
 * shaders and stores them in static fields through callbacks. textured picks one by the original
 * type's vertex format and a boss flag, and caches a type per texture, format, mode and boss
 * combination. Until the shaders load, it falls back to the vanilla entityTranslucent type.
 * Subclassing RenderType gives access to its protected create method and state shard constants.
 */
package com.soldarel.client.projector;

import com.soldarel.Soldarel;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public abstract class ProjectionRenderTypes extends RenderType {
    /**
     * Cache key; the format and mode come from the render type being replaced, so replacement
     * types keep its vertex layout.
     */
    private record Key(ResourceLocation texture, VertexFormat format, VertexFormat.Mode mode, boolean boss) { }
    private static final Map<Key, RenderType> TYPES = new HashMap<>();
    private static ShaderInstance entityShader;
    private static ShaderInstance blockShader;
    private static ShaderInstance bossEntityShader;
    private static ShaderInstance bossBlockShader;
    /**
     * Untextured position-colour quads, translucent and unculled; they are depth tested but write
     * no depth, so beam faces never hide one another or things drawn after them.
     */
    private static final RenderType BEAM = create(
            "soldarel_projector_beam", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    static RenderType beam() { return BEAM; }

    static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                Soldarel.id("projection"), DefaultVertexFormat.NEW_ENTITY), shader -> entityShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                Soldarel.id("projection_block"), DefaultVertexFormat.BLOCK), shader -> blockShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                Soldarel.id("projection_boss"), DefaultVertexFormat.NEW_ENTITY),
                shader -> bossEntityShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                Soldarel.id("projection_boss_block"), DefaultVertexFormat.BLOCK),
                shader -> bossBlockShader = shader);
        // Cached types hold the previous shader instance inside their shader-state lambda, so they
        // are dropped whenever shaders reload.
        TYPES.clear();
    }

    static RenderType textured(ResourceLocation texture, RenderType original) {
        return textured(texture, original, false);
    }

    static RenderType textured(ResourceLocation texture, RenderType original, boolean boss) {
        // Block format is matched by reference, and any other format uses the entity shader.
        boolean block = original.format() == DefaultVertexFormat.BLOCK;
        ShaderInstance shader = boss
                ? (block ? bossBlockShader : bossEntityShader)
                : (block ? blockShader : entityShader);
        // Before register has run, the shader fields are null and the projection falls back to the
        // vanilla translucent entity type.
        if (shader == null) return RenderType.entityTranslucent(texture);
        // The lambda captures the shader chosen for this call, which also matches the key, since
        // the key holds format and boss flag; depth is written here, unlike the beam.
        return TYPES.computeIfAbsent(new Key(texture, original.format(), original.mode(), boss), key -> create(
                "soldarel_projection",
                key.format(), key.mode(), 1536, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                        .setTextureState(new RenderStateShard.TextureStateShard(key.texture(), false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .setWriteMaskState(COLOR_DEPTH_WRITE)
                        .createCompositeState(false)));
    }

    private ProjectionRenderTypes() {
        super("unused", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true, () -> { }, () -> { });
    }
}
