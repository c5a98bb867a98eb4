/*
 * Draws a lasso ring around any living mob that has a client-side binding, using the LassoGeometry
 * helpers. Humanoids get a fixed-size ring attached to the body part; other mobs get a ring sized
 * from the bounding box and placed from its height.
 */
package com.soldarel.client.lasso;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Renders a lasso ring around bound mobs. */
public final class LassoBindingLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    public LassoBindingLayer(RenderLayerParent<T, M> parent) { super(parent); }

    @Override
    public void render(PoseStack pose, MultiBufferSource draw, int light, T mob, float swing,
            float amount, float tick, float age, float yaw, float pitch) {
        LassoClientBindings.Binding binding = LassoClientBindings.get(mob);
        if (binding == null || mob.isInvisible() || mob.isSpectator()) return;
        pose.pushPose();
        // Scale is floored at 0.01 before dividing, and the division cancels the entity scale
        // contained in the bounding box width; for width 0.6 at scale 1, halfWidth is 0.6 * 0.55 +
        // 0.035 = 0.365.
        double scale = Math.max(0.01D, mob.getScale());
        double halfWidth = mob.getBbWidth() * 0.55D / scale + 0.035D;
        double halfDepth = halfWidth;
        if (getParentModel() instanceof HumanoidModel<?> humanoid) {
            if (humanoid.young) { pose.translate(0D, 0.75D, 0D); pose.scale(0.5F, 0.5F, 0.5F); }
            // Following the body part makes the ring turn and lean with the torso; baby humanoids
            // are first shifted up and halved.
            humanoid.body.translateAndRotate(pose);
            pose.translate(0D, 0.62D, 0D);
            halfWidth = 0.29D;
            halfDepth = 0.19D;
        } else pose.translate(0D, 1.501D - (mob.getBbHeight() * 0.5D / scale), 0D);
        pose.scale(1F, -1F, 1F); // models are Y-down here
        LassoGeometry.ring(pose, draw, light, binding.color(), halfWidth, halfDepth);
        // Phase 2 adds a coil just outside the ring and two crossed rope strands on its negative-z
        // face, plus one short dangling end.
        if (binding.phase() == 2) {
            LassoGeometry.coil(pose, draw, light, halfWidth + 0.015D, halfDepth + 0.015D, -0.13D, 4.5F, 0.055D);
            LassoGeometry.rope(pose, draw, light, new Vec3(-halfWidth * 0.65D, -0.13D, -halfDepth),
                    new Vec3(halfWidth * 0.65D, 0.14D, -halfDepth), 0D);
            LassoGeometry.rope(pose, draw, light, new Vec3(halfWidth * 0.65D, -0.13D, -halfDepth - 0.006D),
                    new Vec3(-halfWidth * 0.65D, 0.14D, -halfDepth - 0.006D), 0D);
            LassoGeometry.rope(pose, draw, light, new Vec3(0D, 0D, -halfDepth - 0.02D),
                    new Vec3(0.06D, -0.17D, -halfDepth - 0.04D), 0.025D);
        }
        pose.popPose();
    }
}
