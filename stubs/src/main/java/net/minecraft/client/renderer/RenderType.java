// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

/** A named vertex format and mode; its GL state is not kept, nothing is drawn. */
public abstract class RenderType extends RenderStateShard {
    private static final RenderType CUTOUT = plain("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    private static final RenderType LINES = plain("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES);
    private static final RenderType DEBUG_QUADS = plain("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    private static final RenderType GUI_OVERLAY = plain("gui_overlay", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    private static final RenderType TEXT_BACKGROUND = plain("text_background", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS);
    private static final RenderType DRAGON_RAYS = plain("dragon_rays", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLE_FAN);
    /**
     * Glint types use the block format here; Minecraft uses a position and texture format.
     */
    private static final RenderType GLINT = plain("glint", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    private static final RenderType ARMOR_ENTITY_GLINT = plain("armor_entity_glint", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    /**
     * bufferSize, affectsCrumbling, sortOnUpload and the composite state are dropped, and setup
     * and clear do nothing; Minecraft keeps all of them.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {
        }, () -> {
        }) {
        };
    }

    private static RenderType plain(String name, VertexFormat format, VertexFormat.Mode mode) {
        return create(name, format, mode, 256, false, false, CompositeState.builder().createCompositeState(false));
    }

    /**
     * The texture is ignored and each call makes a new type; Minecraft caches one type per
     * texture, so equal textures give the same instance.
     */
    private static RenderType entity(String name, ResourceLocation texture) {
        return plain(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public static RenderType guiOverlay() {
        return GUI_OVERLAY;
    }

    public static RenderType textBackground() {
        return TEXT_BACKGROUND;
    }

    public static RenderType dragonRays() {
        return DRAGON_RAYS;
    }

    public static RenderType glint() {
        return GLINT;
    }

    public static RenderType armorEntityGlint() {
        return ARMOR_ENTITY_GLINT;
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return entity("entity_solid", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return entity("item_entity_translucent_cull", texture);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return entity("armor_cutout_no_cull", texture);
    }

    /**
     * Outline and text take the entity format here; Minecraft gives them formats with colour and
     * texture but no normal.
     */
    public static RenderType outline(ResourceLocation texture) {
        return entity("outline", texture);
    }

    public static RenderType text(ResourceLocation texture) {
        return entity("text", texture);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public static final class CompositeState {
        private CompositeState() {
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            /**
             * Every setter ignores its argument and createCompositeState returns an empty state;
             * Minecraft's builder records each shard.
             */
            public CompositeStateBuilder setTextureState(RenderStateShard.EmptyTextureStateShard textureState) {
                return this;
            }

            public CompositeStateBuilder setShaderState(RenderStateShard.ShaderStateShard shaderState) {
                return this;
            }

            public CompositeStateBuilder setTransparencyState(RenderStateShard.TransparencyStateShard transparencyState) {
                return this;
            }

            public CompositeStateBuilder setDepthTestState(RenderStateShard.DepthTestStateShard depthTestState) {
                return this;
            }

            public CompositeStateBuilder setCullState(RenderStateShard.CullStateShard cullState) {
                return this;
            }

            public CompositeStateBuilder setLightmapState(RenderStateShard.LightmapStateShard lightmapState) {
                return this;
            }

            public CompositeStateBuilder setOverlayState(RenderStateShard.OverlayStateShard overlayState) {
                return this;
            }

            public CompositeStateBuilder setLayeringState(RenderStateShard.LayeringStateShard layeringState) {
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard.WriteMaskStateShard writeMaskState) {
                return this;
            }

            public CompositeStateBuilder setLineState(RenderStateShard.LineStateShard lineState) {
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState();
            }
        }
    }
}
