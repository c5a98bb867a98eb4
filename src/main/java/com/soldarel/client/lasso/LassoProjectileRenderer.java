/*
 * Draws a thrown lasso: a ring at the projectile's position unless its target is already bound,
 * and a sagging rope from the owner's hand to either the ring or the bound target. Rope points are
 * passed relative to the projectile's interpolated position, which is the origin of the pose the
 * renderer receives. Culling is widened so the rope stays visible while the owner and the loop
 * span the view.
 */
package com.soldarel.client.lasso;

import com.soldarel.content.lasso.ThrownLasso;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class LassoProjectileRenderer extends EntityRenderer<ThrownLasso> {
    public LassoProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.18F;
        this.shadowStrength = 0.35F;
    }

    @Override
    public boolean shouldRender(ThrownLasso entity, Frustum frustum, double camX, double camY, double camZ) {
        // When the projectile's own box is off-screen, it still renders if the owner is within 64
        // blocks (4096 is that distance squared) and the box spanning both, grown by 0.5, is in
        // the frustum.
        if (super.shouldRender(entity, frustum, camX, camY, camZ)) return true;
        Entity owner = entity.getOwner();
        return owner != null && entity.distanceToSqr(owner) < 4096.0
                && frustum.isVisible(entity.getBoundingBox().minmax(owner.getBoundingBox()).inflate(0.5));
    }

    @Override
    public void render(ThrownLasso loop, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        Vec3 origin = loop.getPosition(partialTick);
        // A negative target id means there is no target.
        Entity target = loop.targetId() < 0 ? null : loop.level().getEntity(loop.targetId());
        // Once the target is bound, the rope ends at the target and no projectile loop is drawn.
        boolean wrapped = target instanceof LivingEntity && LassoClientBindings.phase(target) > 0;
        // The bound rope meets the target at 52% of its height.
        Vec3 loopEnd = wrapped ? target.getPosition(partialTick).add(0, target.getBbHeight() * 0.52, 0)
                : origin.add(0, 0.09, 0);

        if (!wrapped) {
            pose.pushPose();
            pose.translate(0, 0.09, 0);
            // States 0 and 4 tumble the loop; other states draw a still ring.
            if (loop.state() == 0 || loop.state() == 4) {
                float age = loop.tickCount + partialTick;
                pose.mulPose(Axis.YP.rotationDegrees(age * 22.0F));
                pose.mulPose(Axis.XP.rotationDegrees(Mth.sin(age * 0.3F) * 7.0F));
            }
            LassoGeometry.ring(pose, buffers, packedLight, LassoClientAnimation.color(loop.getItem()), 0.38, 0.38);
            pose.popPose();
        }

        if (loop.getOwner() instanceof LivingEntity shooter && !shooter.isRemoved()) {
            Vec3 hand = LassoClientAnimation.handPosition(shooter, partialTick);
            // Slack grows with rope length at 0.055 per block, capped at 0.55. A 5-block rope sags
            // 0.275, and any rope of 10 blocks or more sags 0.55. State 3 or a bound target pulls
            // the rope nearly straight, at 0.035.
            double slack = loop.state() == 3 || wrapped ? 0.035 : Math.min(0.55, loopEnd.distanceTo(hand) * 0.055);
            // Both endpoints are shifted by origin because the pose is positioned at the
            // projectile.
            LassoGeometry.rope(pose, buffers, packedLight, loopEnd.subtract(origin), hand.subtract(origin), slack);
        }
        super.render(loop, entityYaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownLasso entity) {
        return ResourceLocation.withDefaultNamespace("textures/entity/lead_knot.png");
    }
}
