/*
 * Renders a projector block entity: the floating rune item, the beam while active or casting, and,
 * during casting, a growing translucent preview of the projected entity with spiralling particles.
 * A CastingClock per projector, held in a weak map, smooths the server's casting tick count into a
 * progress fraction between updates. It also limits particles to one burst per game tick. The
 * preview entity comes from the shared PreviewEntities cache, and drawing goes through
 * ProjectionRendering.
 */
package com.soldarel.client.projector;

import com.soldarel.content.projector.BossSoul;
import com.soldarel.content.projector.ProjectorBlock;
import com.soldarel.content.projector.ProjectorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public final class ProjectorBlockRenderer implements BlockEntityRenderer<ProjectorBlockEntity> {
    private static final Map<ProjectorBlockEntity, CastingClock> CLOCKS = new WeakHashMap<>();

    public ProjectorBlockRenderer(BlockEntityRendererProvider.Context context) { }

    @Override
    public void render(ProjectorBlockEntity projector, float partialTick, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay) {
        Level level = projector.getLevel();
        if (level == null) return;
        Minecraft mc = Minecraft.getInstance();
        long time = level.getGameTime();
        // Seconds of animation time; the modulo keeps the float small enough to stay precise.
        float phase = (time % 24000L + partialTick) / 20.0f;
        ItemStack rune = projector.rune();
        if (!rune.isEmpty()) {
            poses.pushPose();
            try {
                // The rune bobs ±0.012 blocks, turns to the block's facing and lies flat before
                // scaling.
                poses.translate(0.5, 0.98 + Math.sin(phase * 1.6) * 0.012, 0.5);
                poses.mulPose(Axis.YP.rotationDegrees(
                        180.0f - projector.getBlockState().getValue(ProjectorBlock.FACING).toYRot()));
                poses.mulPose(Axis.XP.rotationDegrees(90.0f));
                poses.scale(0.48f, 0.48f, 0.48f);
                mc.getItemRenderer().renderStatic(rune, ItemDisplayContext.FIXED,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, poses, buffers, level,
                        projector.getBlockPos().hashCode());
            } finally { poses.popPose(); }
        }
        // Weak keys let a clock go once its block entity is unreachable; clear empties the map
        // outright.
        CastingClock clock = CLOCKS.computeIfAbsent(projector, key -> new CastingClock());
        float progress = clock.progress(projector.castingTicks(), projector.castDuration(), time, partialTick);
        if (projector.active() || progress > 0.0f) {
            ProjectorBeam.render(poses, ProjectionRendering.beamBuffers(buffers,
                    BossSoul.isBoss(projector.preview())), phase,
                    projector.active() ? 1.0f : 0.35f + 0.65f * progress);
        }
        if (!projector.active() && progress > 0.0f && !rune.isEmpty()) {
            PreviewEntities.Entry preview = PreviewEntities.get(projector.preview());
            if (preview.entity != null && !preview.failed) {
                poses.pushPose();
                try {
                    poses.translate(0.5, 1.05, 0.5);
                    // Progress 0.25 gives sqrt 0.5, so 0.35 + 0.325 = 0.675, times
                    // scalePercent/100; preview alpha is 0.2 × progress.
                    float growth = (0.35f + 0.65f * Mth.sqrt(progress))
                            * projector.options().scalePercent() / 100.0f;
                    poses.scale(growth, growth, growth);
                    ProjectionRendering.preview(preview.entity, 0.0f, partialTick, poses, buffers,
                            0.20f * progress, projector.options().realistic(), light);
                } catch (RuntimeException error) {
                    PreviewEntities.failed(preview, error);
                } finally { poses.popPose(); }
            }
            // render runs every frame, but particles are emitted at most once per game tick.
            if (clock.lastParticles != time && !mc.isPaused()) {
                clock.lastParticles = time;
                double angle = phase * 4.0f;
                // The spiral radius shrinks from 0.42 to 0.15 as progress rises, while the height
                // climbs by up to 0.75.
                double radius = 0.15 + 0.27 * (1.0f - progress);
                double x = projector.getBlockPos().getX() + 0.5 + Math.cos(angle) * radius;
                double z = projector.getBlockPos().getZ() + 0.5 + Math.sin(angle) * radius;
                double y = projector.getBlockPos().getY() + 1.02 + progress * 0.75;
                Particle dust = mc.particleEngine.createParticle(
                        new DustParticleOptions(BossSoul.isBoss(projector.preview())
                                ? BossSoul.color() : new Vector3f(0.10f, 0.88f, 1.0f), 0.8f),
                        x, y, z, -Math.cos(angle) * 0.012, 0.025, -Math.sin(angle) * 0.012);
                if (dust != null) dust.setLifetime(12);
                // Soul particles appear on every third game tick only.
                if (time % 3L == 0L) {
                    Particle soul = mc.particleEngine.createParticle(ParticleTypes.SOUL, x, y, z, 0.0, 0.03, 0.0);
                    if (soul != null) {
                        if (BossSoul.isBoss(projector.preview()))
                            soul.setColor(1.0f, 0.41960785f, 0.5921569f);
                        else
                            soul.setColor(0.18f, 0.90f, 1.0f);
                        soul.setLifetime(16);
                    }
                }
            }
        }
    }

    private static final class CastingClock {
        /**
         * -1 makes the first call record its sample time.
         */
        private int sample = -1;
        private long sampledAt;
        private long lastParticles = Long.MIN_VALUE;

        /**
         * A changed tick count restarts the sample time; in between, progress extrapolates by
         * elapsed ticks capped at 5 and stays 0.1 tick short of duration. Ticks 30, duration 60, 2
         * ticks elapsed and partial 0.5 give 32.5/60 ≈ 0.542.
         */
        private float progress(int ticks, int duration, long now, float partialTick) {
            if (ticks != sample) {
                sample = ticks;
                sampledAt = now;
            }
            if (ticks <= 0) return 0.0f;
            return Math.min(duration - 0.10f,
                    ticks + Mth.clamp(now - sampledAt + partialTick, 0.0f, 5.0f)) / duration;
        }
    }

    @Override
    public boolean shouldRenderOffScreen(ProjectorBlockEntity projector) {
        // The beam reaches well above the block, so it keeps rendering while active or casting
        // even when the block itself is out of view.
        return projector.active() || projector.castingTicks() > 0;
    }

    /**
     * Rendered out to 64 blocks.
     */
    public int getViewDistance() { return 64; }

    static void clear() { CLOCKS.clear(); }
}
