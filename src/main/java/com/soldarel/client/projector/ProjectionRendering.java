package com.soldarel.client.projector;

import com.soldarel.content.projector.BossSoul;
import com.soldarel.mixin.ForgettingRenderStateAccessor;
import com.soldarel.mixin.ForgettingRenderTypeAccessor;
import com.soldarel.mixin.ForgettingTextureAccessor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * How projections look. A projection that is not realistic is a glowing, see-through hologram: its textured
 * layers go through the projection shader ({@link ProjectionRenderTypes#textured}), tinted in the projector's
 * cyan (pink for boss souls) and faded. Realistic projections look like the real mob. A mob whose soul is
 * being captured into a rune fades out. The same rules serve the previews of runes, projectors and disguises.
 */
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class ProjectionRendering {
    /** Alpha of a hologram in the world. */
    private static final float HOLOGRAM_ALPHA = 0.2F;
    private static final int CYAN = 0xA4E6FF;
    /**
     * Nesting count of renders started from this class. While it is above zero, render events
     * fired by those renders pass through untouched, so an entity is never wrapped twice or
     * re-rendered without end.
     */
    private static int depth;

    /** Draws projected and captured mobs in the world through {@link #buffers}. */
    @SubscribeEvent
    public static void living(RenderLivingEvent.Pre<?, ?> event) {
        // Skip events fired from inside this class's own render, and events another handler has
        // already cancelled.
        if (depth != 0 || event.isCanceled()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        float partialTick = event.getPartialTick();
        MultiBufferSource buffers = buffers(event.getMultiBufferSource(), entity, partialTick);
        // buffers returns the very same source when neither hologram nor fade applies, so vanilla
        // draws the entity as usual.
        if (buffers == event.getMultiBufferSource()) {
            return;
        }
        // The count is lowered in finally, so a renderer that throws cannot leave it raised and
        // stop all later handling.
        depth++;
        try {
            // 0xF000F0 is full block and sky light, so a hologram looks the same in darkness.
            Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity).render(entity,
                    Mth.lerp(partialTick, entity.yRotO, entity.getYRot()), partialTick, event.getPoseStack(), buffers,
                    fullbright(entity) ? 0xF000F0 : event.getPackedLight());
        } finally {
            depth--;
        }
        // Cancelled only after drawing, so the vanilla pass does not draw the entity a second
        // time.
        event.setCanceled(true);
    }

    /** Renders a preview entity at the current pose: as a hologram unless {@code realistic}. */
    public static boolean preview(LivingEntity entity, float yaw, float partialTick, PoseStack poseStack,
                                  MultiBufferSource buffers, float alpha, boolean realistic, int packedLight) {
        EntityRenderer<? super LivingEntity> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        // No renderer for this entity: nothing is drawn and the caller gets false.
        if (renderer == null) {
            return false;
        }
        MultiBufferSource output = realistic ? buffers : hologram(buffers, alpha, BossSoul.isBoss(entity.getType()));
        // Raised here too, so a RenderLivingEvent fired by the renderer does not tint the preview
        // a second time.
        depth++;
        try {
            renderer.render(entity, yaw, partialTick, poseStack, output, realistic ? packedLight : 0xF000F0);
        } finally {
            depth--;
        }
        return true;
    }

    /** A hologram preview, as in rune tooltips. */
    public static boolean preview(LivingEntity entity, float yaw, float partialTick, PoseStack poseStack,
                                  MultiBufferSource buffers, float alpha) {
        return preview(entity, yaw, partialTick, poseStack, buffers, alpha, false, 0xF000F0);
    }

    /** Beams are drawn in projector cyan; a boss soul turns them pink. */
    public static MultiBufferSource beamBuffers(MultiBufferSource buffers, boolean boss) {
        // Only boss beams are wrapped. Replace mode swaps every colour for pink and keeps alpha at
        // 1.0, so any beam colour ends up the same pink.
        return boss ? type -> new Tint(buffers.getBuffer(type), BossSoul.COLOR, 1.0F, true) : buffers;
    }

    /** Hologram look with the given alpha. */
    public static MultiBufferSource tinted(MultiBufferSource buffers, float alpha) {
        return hologram(buffers, alpha, false);
    }

    /** The buffers a living entity in the world is drawn with: hologram for projections, fading when captured. */
    public static MultiBufferSource buffers(MultiBufferSource buffers, LivingEntity entity, float partialTick) {
        float capture = ProjectionClientState.captureAlpha(entity, partialTick);
        if (fullbright(entity)) {
            // A hologram fades with its capture: at capture 0.5 the alpha is 0.2 * 0.5 = 0.1.
            return hologram(buffers, HOLOGRAM_ALPHA * capture, BossSoul.isBoss(entity.getType()));
        }
        // A capture of 1.0 means no fade. The unchanged source is returned so that living() leaves
        // the entity to vanilla.
        return capture < 1.0F ? fade(buffers, capture) : buffers;
    }

    /** Holograms give their own light. */
    public static boolean fullbright(LivingEntity entity) {
        return ProjectionClientState.isProjection(entity) && !ProjectionClientState.isRealistic(entity);
    }

    private static MultiBufferSource hologram(MultiBufferSource buffers, float alpha, boolean boss) {
        return type -> {
            Optional<ResourceLocation> texture = texture(type);
            // Types with no texture that can be read keep their own type, but their vertices are
            // still tinted and faded.
            RenderType output = texture.isPresent() ? ProjectionRenderTypes.textured(texture.get(), type, boss) : type;
            return new Tint(buffers.getBuffer(output), boss ? BossSoul.COLOR : CYAN, alpha, false);
        };
    }

    private static MultiBufferSource fade(MultiBufferSource buffers, float alpha) {
        return type -> {
            Optional<ResourceLocation> texture = texture(type);
            // Only entity-format textured types switch to entityTranslucent so the faded alpha is
            // blended. Other types keep their type and only get the scaled vertex alpha.
            RenderType output = texture.isPresent() && type.format() == DefaultVertexFormat.NEW_ENTITY
                    ? RenderType.entityTranslucent(texture.get()) : type;
            return new Tint(buffers.getBuffer(output), 0xFFFFFF, alpha, false);
        };
    }

    // The texture bound by an entity or block render type, if any.
    private static Optional<ResourceLocation> texture(RenderType type) {
        // Only entity and block formats are read. Any other format, or a type without the
        // accessor, gives empty.
        if ((type.format() != DefaultVertexFormat.NEW_ENTITY && type.format() != DefaultVertexFormat.BLOCK)
                || !(type instanceof ForgettingRenderTypeAccessor access)) {
            return Optional.empty();
        }
        return ((ForgettingTextureAccessor) ((ForgettingRenderStateAccessor) (Object) access.soldarel$state())
                .soldarel$texture()).soldarel$textureLocation();
    }

    /** Multiplies (or, with {@code replace}, swaps) each vertex colour by an RGB tint, and scales its alpha. */
    private record Tint(VertexConsumer delegate, int rgb, float alpha, boolean replace) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            if (replace) {
                delegate.setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, Math.round(a * alpha));
            } else {
                // Integer multiply, then divide with truncation: red 200 under cyan 0xA4 (164)
                // gives 200 * 164 / 255 = 128. Alpha 255 at 0.2 gives 51.
                delegate.setColor(r * (rgb >> 16 & 0xFF) / 255, g * (rgb >> 8 & 0xFF) / 255, b * (rgb & 0xFF) / 255,
                        Math.round(a * alpha));
            }
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }

    private ProjectionRendering() {
    }
}
