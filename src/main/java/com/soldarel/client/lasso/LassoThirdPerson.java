/*
 * Draws the coil held in a lasso hand. When no projectile is out and the action is neither reeling
 * nor untying, it also draws a loop hanging from or circling the grip, tied to it by a short rope.
 * The grip point comes from the model's hand transform, and the hand that is not performing the
 * action always draws as idle.
 */
package com.soldarel.client.lasso;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws the held lasso coil in third person, plus the loop while it is held idle or spinning.
 */
public final class LassoThirdPerson {
    private LassoThirdPerson() {}

    public static void render(LivingEntity entity, ItemStack stack, HumanoidArm arm, EntityModel<?> model,
                              PoseStack pose, MultiBufferSource buffers, int packedLight, float partialTick) {
        if (!(model instanceof ArmedModel armed)) return;
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        PoseStack hand = new PoseStack();
        // A fresh PoseStack holds only the arm's transform, so grip is the hand point relative to
        // the model rather than already multiplied by the caller's pose. The caller's pose then
        // places each translated part.
        armed.translateToHand(arm, hand);
        // The 0.04 offset is mirrored by side for each hand.
        Vector3f local = hand.last().pose().transformPosition(0.04F * -side, 0.55F, 0.0F, new Vector3f());
        Vec3 grip = new Vec3(local.x, local.y, local.z);
        LassoClientAnimation.Action action = LassoClientAnimation.action(entity);
        InteractionHand activeHand = LassoClientAnimation.hand(entity);
        if (arm != LassoClientAnimation.arm(entity, activeHand)) {
            action = LassoClientAnimation.Action.IDLE;
        }
        boolean thrown = LassoClientAnimation.projectile(entity) != null;

        pose.pushPose();
        pose.translate(grip.x, grip.y, grip.z);
        LassoGeometry.coil(pose, buffers, packedLight, 0.06, 0.045, -0.025, 2.4, 0.018);
        pose.popPose();

        if (!thrown && action != LassoClientAnimation.Action.REEL
                && action != LassoClientAnimation.Action.UNTIE) {
            // SPIN advances time in radians at 0.55 per tick. Idle keeps time at 0, so the loop
            // hangs still with an 18-degree tilt and no turn.
            float time = action == LassoClientAnimation.Action.SPIN ? (entity.tickCount + partialTick) * 0.55F : 0.0F;
            Vec3 loop = action == LassoClientAnimation.Action.SPIN
                    ? grip.add(side * Mth.cos(time) * 0.10, -0.37 + Mth.sin(time) * 0.035, -0.20 + Mth.sin(time) * 0.06)
                    : grip.add(0, 0.02, -0.20);
            pose.pushPose();
            pose.translate(loop.x, loop.y, loop.z);
            pose.scale(1F, -1F, 1F);
            pose.mulPose(Axis.XP.rotationDegrees(action == LassoClientAnimation.Action.SPIN ? Mth.sin(time) * 8F : 18F));
            // Converts time from radians to degrees, so the ring makes one full turn about every
            // 11.4 ticks, turning in opposite directions for the two hands.
            pose.mulPose(Axis.YP.rotationDegrees(side * time * Mth.RAD_TO_DEG));
            LassoGeometry.ring(pose, buffers, packedLight, LassoClientAnimation.color(stack), 0.34, 0.25);
            pose.popPose();
            // In the idle pose the loop centre is grip plus (0, 0.02, -0.20), so this rope end
            // lands at grip plus (0, 0.065, 0), directly above the grip.
            LassoGeometry.rope(pose, buffers, packedLight, grip, loop.add(0, 0.045, 0.20), 0.025);
        }
    }
}
