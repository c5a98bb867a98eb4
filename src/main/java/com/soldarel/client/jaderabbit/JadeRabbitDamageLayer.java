/*
 * Adds damage visuals to the jade rabbit model. As health falls, a crack overlay gets worse. While
 * the rabbit is enraged and alive, a slightly enlarged translucent red shell is drawn. A separate
 * static method draws green rays radiating from the body's middle. The render layer redraws the
 * parent model at full brightness. renderRays takes its own pose stack and buffers, so its caller
 * chooses when it runs.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.content.jaderabbit.JadeRabbit;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

public final class JadeRabbitDamageLayer extends RenderLayer<JadeRabbit, JadeRabbitModel> {
    /**
     * Index 0, 1, 2 picks the low, medium and high crack textures of the vanilla iron golem.
     */
    private static final ResourceLocation[] CRACKS = {
            crack("low"), crack("medium"), crack("high")
    };

    private static ResourceLocation crack(String degree) {
        return ResourceLocation.withDefaultNamespace("textures/entity/iron_golem/iron_golem_crackiness_" + degree + ".png");
    }

    public JadeRabbitDamageLayer(RenderLayerParent<JadeRabbit, JadeRabbitModel> parent) { super(parent); }

    @Override public void render(PoseStack poses, MultiBufferSource buffers, int light, JadeRabbit entity,
                                 float swing, float amount, float partial, float age, float yaw, float pitch) {
        if (entity.isInvisible()) return;
        float health = entity.getHealth() / entity.getMaxHealth();
        if (health < 0.75F) {
            // Examples: health 0.6 gives stage 0, 0.4 gives 1, 0.1 gives 2. An exact 0.5 stays at
            // stage 0 and an exact 0.25 is stage 1.
            int stage = health < 0.25F ? 2 : health < 0.5F ? 1 : 0;
            getParentModel().renderToBuffer(poses,
                    buffers.getBuffer(RenderType.entityCutoutNoCull(CRACKS[stage])),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
        // The alive check drops the red shell once the rabbit is dying.
        if (entity.isEnraged() && entity.isAlive()) {
            poses.pushPose();
            // Scaled 3.5% so the shell sits just outside the base model.
            poses.scale(1.035F, 1.035F, 1.035F);
            getParentModel().renderToBuffer(poses,
                    buffers.getBuffer(RenderType.entityTranslucentEmissive(JadeRabbitRenderer.TEXTURE)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, FastColor.ARGB32.color(88, 255, 25, 25));
            poses.popPose();
        }
    }

    public static void renderRays(JadeRabbit entity, float partial, PoseStack poses, MultiBufferSource buffers) {
        if (entity.isInvisible() || !entity.isAlive()) return;
        // Damage is 0 at full health and 1 at none; the clamp keeps health above max or below zero
        // in range.
        float damage = Mth.clamp(1.0F - entity.getHealth() / entity.getMaxHealth(), 0.0F, 1.0F);
        if (damage < 0.25F) return;
        // Rays start at 25% damage with 5 of them (3 + 2) and reach 12 at full damage.
        int count = 3 + (int)(damage * 9.0F);
        float time = entity.tickCount + partial;
        poses.pushPose();
        poses.translate(0.0D, entity.getBbHeight() * 0.55D, 0.0D);
        VertexConsumer out = buffers.getBuffer(RenderType.dragonRays());
        for (int i = 0; i < count; i++) {
            poses.pushPose();
            // Steps of 137.5 degrees spread the rays around the vertical axis, and the time term
            // spins them slowly.
            poses.mulPose(Axis.YP.rotationDegrees(i * 137.5F + time * 0.3F));
            // Evaluated as 20 + ((i*47) % 140), giving tilts from 20 to 159 degrees; for example,
            // i = 3 gives 141 % 140 = 1, so 21 degrees.
            poses.mulPose(Axis.ZP.rotationDegrees(20 + i * 47 % 140));
            // Base length grows with damage, then pulses between 70% and 100%; adding i offsets
            // each ray's pulse.
            float length = (0.35F + damage * 1.8F) * (0.85F + 0.15F * Mth.sin(time * 0.06F + i));
            float width = 0.035F + damage * 0.10F;
            // Centre alpha rises to 190 with damage. The tip colour 0x00FF20 has zero alpha, so
            // each ray fades out toward its end.
            int center = FastColor.ARGB32.color((int)(190.0F * damage), 12, 255, 32);
            var pose = poses.last();
            // Two triangles per ray, one per facing, fading to transparent at the tip
            out.addVertex(pose, 0.0F, 0.0F, 0.0F).setColor(center);
            out.addVertex(pose, -width, length, 0.0F).setColor(0x00FF20);
            out.addVertex(pose, width, length, 0.0F).setColor(0x00FF20);
            out.addVertex(pose, 0.0F, 0.0F, 0.0F).setColor(center);
            out.addVertex(pose, width, length, 0.0F).setColor(0x00FF20);
            out.addVertex(pose, -width, length, 0.0F).setColor(0x00FF20);
            poses.popPose();
        }
        poses.popPose();
    }
}
