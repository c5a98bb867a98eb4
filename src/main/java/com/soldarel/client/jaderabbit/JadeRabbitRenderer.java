/*
 * Renders the jade rabbit entity at full brightness, adds the damage layer's rays, and draws a
 * fading afterimage trail while the rabbit is rising from a slam or enraged. Each render call
 * first prunes old or far samples and then records a snapshot of every live model part at most
 * once every two ticks. It then replays each snapshot onto a second model instance, so the live
 * model's pose is left alone. Trails live per entity in a weak map that never exceeds 64 entries,
 * and a trail is dropped once the entity is dead, invisible, removed, beyond 64 blocks, or has no
 * samples.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.content.jaderabbit.JadeRabbit;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class JadeRabbitRenderer extends MobRenderer<JadeRabbit, JadeRabbitModel> {
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "soldarel", "textures/entity/jaderabbit/jaderabbit_texture.png");
    /**
     * Samples this many ticks old are pruned, and the fade in the draw loop reaches zero at the
     * same age.
     */
    private static final int TRAIL_LIFETIME = 10;
    /**
     * With one sample per two ticks, five samples cover about eight ticks, which fits inside the
     * ten-tick lifetime.
     */
    private static final int MAX_SAMPLES = 5;
    private static final int MAX_TRACKED = 64;

    /**
     * Snapshots are applied to this copy rather than the live model, so replaying old poses never
     * disturbs the pose the live rabbit was just drawn with.
     */
    private final JadeRabbitModel ghostModel;
    private final List<ModelPart> liveParts;
    private final List<ModelPart> ghostParts;
    private final Map<JadeRabbit, ArrayDeque<Afterimage>> trails = new WeakHashMap<>();

    public JadeRabbitRenderer(EntityRendererProvider.Context context) {
        super(context, new JadeRabbitModel(context.bakeLayer(JadeRabbitModel.LAYER_LOCATION)), 0.45F);
        this.ghostModel = new JadeRabbitModel(context.bakeLayer(JadeRabbitModel.LAYER_LOCATION));
        // Both models are baked from the same layer, so index i names the same part in both lists;
        // the replay loop depends on that matching order.
        this.liveParts = model.root().getAllParts().toList();
        this.ghostParts = ghostModel.root().getAllParts().toList();
        addLayer(new JadeRabbitDamageLayer(this));
    }

    @Override
    public void render(JadeRabbit entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        // The incoming packedLight is ignored, so the rabbit is always lit at full brightness.
        super.render(entity, yaw, partialTick, poseStack, buffer, LightTexture.FULL_BRIGHT);
        JadeRabbitDamageLayer.renderRays(entity, partialTick, poseStack, buffer);
        if (!entity.isAlive() || entity.isInvisible() || entity.isRemoved()
                || entityRenderDispatcher.distanceToSqr(entity) > 64.0 * 64.0) {
            // Dropping the trail here keeps stale samples from reappearing when the entity becomes
            // eligible again.
            trails.remove(entity);
            return;
        }

        ArrayDeque<Afterimage> trail = trails.get(entity);
        float renderTick = entity.tickCount + partialTick;
        Vec3 renderPosition = entity.getPosition(partialTick);
        if (trail != null) {
            // The distance test discards samples more than 16 blocks from the current position,
            // for example after a teleport, so the trail never stretches across the jump.
            trail.removeIf(sample -> renderTick - sample.tick() >= TRAIL_LIFETIME
                    || sample.position().distanceToSqr(renderPosition) > 16.0 * 16.0);
        }
        if ((entity.isSlamRising() || entity.isEnraged())
                && !Minecraft.getInstance().isPaused()) {
            if (trail == null) {
                // WeakHashMap iteration order is not insertion order, so this evicts an arbitrary
                // tracked entity to keep the map at 64 entries or fewer.
                if (trails.size() >= MAX_TRACKED)
                    trails.remove(trails.keySet().iterator().next());
                trail = new ArrayDeque<>();
                trails.put(entity, trail);
            }
            // Spacing uses the integer tickCount, so the sample rate does not depend on frame
            // rate: with the last sample at tick 40, the next is taken at tick 42.
            if (trail.isEmpty() || entity.tickCount - trail.getLast().tick() >= 2) {
                // The live parts are captured after super.render has posed the model for this
                // frame.
                List<PartState> parts = liveParts.stream().map(PartState::capture).toList();
                trail.addLast(new Afterimage(entity.tickCount, renderPosition,
                        Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot),
                        entity.getScale(), parts));
                while (trail.size() > MAX_SAMPLES)
                    trail.removeFirst();
            }
        }
        // This also catches a trail that pruning emptied while no new sample was recorded.
        if (trail == null || trail.isEmpty()) {
            trails.remove(entity);
            return;
        }

        for (Afterimage sample : trail) {
            float age = renderTick - sample.tick();
            // Samples under one tick old are skipped, since they would sit on top of the live
            // body.
            if (age < 1.0F)
                continue;
            float fade = Mth.clamp(1.0F - age / TRAIL_LIFETIME, 0.0F, 1.0F);
            // Alpha falls off with the square of the fade: at age 4, fade is 0.6, giving round(100
            // × 0.36) = 36 when enraged and round(90 × 0.36) = 32 otherwise.
            int alpha = Math.round((entity.isEnraged() ? 100.0F : 90.0F) * fade * fade);
            int color = entity.isEnraged()
                    ? FastColor.ARGB32.color(alpha, 255, 35, 35)
                    : FastColor.ARGB32.color(alpha, 165, 255, 211);
            poseStack.pushPose();
            try {
                // The pose stack is already at the entity's interpolated position, so each sample
                // is offset relative to it.
                Vec3 offset = sample.position().subtract(renderPosition);
                poseStack.translate(offset.x, offset.y, offset.z);
                // Give each sample its recorded base scale while keeping its body yaw.
                poseStack.scale(sample.scale(), sample.scale(), sample.scale());
                // The sample's tick and body yaw replace the live values, so each ghost keeps the
                // orientation it had when it was recorded.
                setupRotations(entity, poseStack, sample.tick(), sample.bodyYaw(), partialTick,
                        sample.scale());
                // These three steps repeat the flip, scale hook and 1.501 offset that the base
                // living-entity renderer applies before drawing its model.
                poseStack.scale(-1.0F, -1.0F, 1.0F);
                scale(entity, poseStack, partialTick);
                poseStack.translate(0.0F, -1.501F, 0.0F);
                for (int i = 0; i < ghostParts.size(); i++)
                    sample.parts().get(i).apply(ghostParts.get(i));
                ghostModel.renderToBuffer(poseStack,
                        buffer.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE)),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
            } finally {
                // Popping in finally keeps the pose stack balanced even if drawing throws.
                poseStack.popPose();
            }
        }
    }

    private record Afterimage(int tick, Vec3 position, float bodyYaw, float scale,
            List<PartState> parts) {}

    /**
     * The scale fields and visibility flags are captured next to the stored pose, so a replay
     * restores them as well.
     */
    private record PartState(
            PartPose pose, float xScale, float yScale, float zScale, boolean visible, boolean skipDraw) {
        static PartState capture(ModelPart part) {
            return new PartState(part.storePose(), part.xScale, part.yScale, part.zScale, part.visible,
                    part.skipDraw);
        }

        void apply(ModelPart part) {
            part.loadPose(pose);
            part.xScale = xScale;
            part.yScale = yScale;
            part.zScale = zScale;
            part.visible = visible;
            part.skipDraw = skipDraw;
        }
    }

    @Override
    public ResourceLocation getTextureLocation(JadeRabbit entity) {
        return TEXTURE;
    }

    @Override
    protected RenderType getRenderType(JadeRabbit entity, boolean visible, boolean translucent, boolean glowing) {
        // When visible, the rabbit is drawn cutout without backface culling; every other case uses
        // the inherited choice.
        return visible ? RenderType.entityCutoutNoCull(TEXTURE) : super.getRenderType(entity, visible, translucent, glowing);
    }

    @Override
    protected float getFlipDegrees(JadeRabbit entity) {
        // A flip of zero keeps a dying rabbit from being tipped onto its side during the death
        // animation.
        return 0.0F;
    }
}
