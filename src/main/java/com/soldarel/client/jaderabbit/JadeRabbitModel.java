/*
 * Builds and poses the jade rabbit mesh. setupAnim resets every part, applies the head look and
 * the leg walk, and then overrides them according to the entity's current action. The action pose
 * uses a time t, in ticks, taken from the action animation state. A running air-claw swipe then
 * overrides the arms last of all. The moon part stays hidden after every posing call, and
 * renderMoon shows it only for its own draw. setupStatue is a separate path that uses only the
 * jump pose.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.Soldarel;
import com.soldarel.content.jaderabbit.JadeRabbit;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The jade rabbit, standing on its hind legs: body, head with two ears, clawed arms, big feet and a tail.
 * The full moon behind it is a part of its own, hidden in the normal pass and drawn by {@link #renderMoon}
 * as the rabbit gathers mooncakes. Actions are posed from the time since the current action started.
 */
public final class JadeRabbitModel extends HierarchicalModel<JadeRabbit> {
    /**
     * Layer key for the mesh built by createBodyLayer.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(Soldarel.id("jade_rabbit"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart leftEar;
    private final ModelPart rightEar;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart tail;
    /**
     * Kept hidden except inside renderMoon.
     */
    private final ModelPart moon;

    public JadeRabbitModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.leftEar = head.getChild("left_ear");
        this.rightEar = head.getChild("right_ear");
        this.leftArm = body.getChild("left_arm");
        this.rightArm = body.getChild("right_arm");
        this.tail = body.getChild("tail");
        // The legs hang from the root, not the body, so tilting the body does not swing them.
        this.leftLeg = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
        this.moon = root.getChild("moon");
        // Hidden from the very first render.
        this.moon.visible = false;
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The body pivot sits at y 20, and its box rises 7 pixels above it. The head, arms and
        // tail are its children, so they follow its rotation.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 16).addBox(-3.5F, -7.0F, -2.5F, 7.0F, 7.0F, 5.0F),
                PartPose.offset(0.0F, 20.0F, 0.0F));
        // The head sits on top of the body, with its pivot 7 pixels up. The 2x2 box on its front
        // is the nose.
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.0F, -6.0F, -3.0F, 6.0F, 6.0F, 6.0F)
                        .texOffs(24, 0).addBox(-1.0F, -3.0F, -4.0F, 2.0F, 2.0F, 1.0F),
                PartPose.offset(0.0F, -7.0F, 0.0F));
        // The ears leave the top of the head, each tilted 0.15 rad outward to opposite sides.
        head.addOrReplaceChild("left_ear", CubeListBuilder.create()
                        .texOffs(32, 0).addBox(-1.0F, -6.0F, -0.5F, 2.0F, 6.0F, 1.0F),
                PartPose.offsetAndRotation(1.5F, -6.0F, 0.0F, 0.0F, 0.0F, 0.15F));
        head.addOrReplaceChild("right_ear", CubeListBuilder.create()
                        .texOffs(32, 0).mirror().addBox(-1.0F, -6.0F, -0.5F, 2.0F, 6.0F, 1.0F),
                PartPose.offsetAndRotation(-1.5F, -6.0F, 0.0F, 0.0F, 0.0F, -0.15F));
        // The arms hang from the body's shoulders. The small second box at the lower end forms the
        // claw.
        body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .texOffs(24, 16).addBox(0.0F, -1.0F, -1.0F, 2.0F, 6.0F, 2.0F)
                        .texOffs(24, 24).addBox(0.0F, 5.0F, -1.5F, 2.0F, 1.0F, 1.0F),
                PartPose.offset(3.5F, -6.0F, 0.0F));
        body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(24, 16).mirror().addBox(-2.0F, -1.0F, -1.0F, 2.0F, 6.0F, 2.0F)
                        .texOffs(24, 24).mirror().addBox(-2.0F, 5.0F, -1.5F, 2.0F, 1.0F, 1.0F),
                PartPose.offset(-3.5F, -6.0F, 0.0F));
        body.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(40, 0).addBox(-1.5F, -1.5F, 0.0F, 3.0F, 3.0F, 2.0F),
                PartPose.offset(0.0F, -1.5F, 2.5F));
        // The feet are 5 deep, reaching 4 pixels forward of the pivot. With the pivot at y 20, the
        // 4-tall box reaches y 24, the ground in model space.
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(0, 28).addBox(-1.5F, 0.0F, -4.0F, 3.0F, 4.0F, 5.0F),
                PartPose.offset(2.0F, 20.0F, 0.5F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(0, 28).mirror().addBox(-1.5F, 0.0F, -4.0F, 3.0F, 4.0F, 5.0F),
                PartPose.offset(-2.0F, 20.0F, 0.5F));
        // The moon is a flat 16x16 panel set 6 pixels behind the rabbit and centred at y 8.
        root.addOrReplaceChild("moon", CubeListBuilder.create()
                        .texOffs(0, 40).addBox(-8.0F, -8.0F, 0.0F, 16.0F, 16.0F, 1.0F),
                PartPose.offset(0.0F, 8.0F, 6.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(JadeRabbit entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Every part is first reset to its baked pose, so the additive changes below (+= and -=)
        // do not pile up from frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        // Hides the moon again before posing, so the normal render leaves it out.
        moon.visible = false;
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        // Advances the action clock to this frame at speed 1. The accumulated time is in
        // milliseconds, so dividing by 50 gives t in ticks.
        entity.actionAnimation.updateTime(ageInTicks, 1.0F);
        float t = entity.actionAnimation.getAccumulatedTime() / 50.0F;
        int action = entity.getAction();
        // The usual walk swing: a cosine of limbSwing scaled by limbSwingAmount, opposite on each
        // leg. Several of the actions below overwrite it.
        float walk = Mth.cos(limbSwing * 0.6662F) * 1.2F * limbSwingAmount;
        leftLeg.xRot = walk;
        rightLeg.xRot = -walk;
        switch (action) {
            // The jump pose runs over 10 ticks and then holds its end state, where sin(pi) = 0
            // puts the pose back at rest.
            case JadeRabbit.JUMP -> jump(Math.min(1.0F, t / 10.0F));
            case JadeRabbit.ATTACK, JadeRabbit.ATTACK2, JadeRabbit.ATTACK3 -> {
                // The claw duration in ticks, at least 1, so the divisions below never divide by
                // zero.
                float duration = Math.max(1, entity.clawDuration());
                // The strike point falls 5 ticks before the end. For a 15-tick claw that is at
                // progress 10/15, about 0.67.
                float swing = claw(t / duration, (duration - 5.0F) / duration);
                // ATTACK swings only the right arm, ATTACK2 only the left, and ATTACK3 both.
                if (action != JadeRabbit.ATTACK2) {
                    rightArm.xRot = swing;
                }
                if (action != JadeRabbit.ATTACK) {
                    leftArm.xRot = swing;
                }
                // The body twists up to 0.3 rad and back over the swing, one way for ATTACK and
                // the other way for ATTACK2. ATTACK3 has no twist.
                body.yRot = action == JadeRabbit.ATTACK ? 0.3F * Mth.sin(Mth.PI * Math.min(1.0F, t / duration))
                        : action == JadeRabbit.ATTACK2 ? -0.3F * Mth.sin(Mth.PI * Math.min(1.0F, t / duration)) : 0.0F;
            }
            // The arms rise over 15 ticks to the overhead pose.
            case JadeRabbit.SKILL_BEFORE -> raiseArms(Math.min(1.0F, t / 15.0F));
            case JadeRabbit.SKILL_IDLE -> {
                raiseArms(1.0F);
                // With the arms held up, they sway sideways in opposite directions around the
                // raised pose.
                leftArm.zRot += Mth.sin(ageInTicks * 0.2F) * 0.1F;
                rightArm.zRot -= Mth.sin(ageInTicks * 0.2F) * 0.1F;
            }
            case JadeRabbit.SKILL_USE -> {
                // Both arms thrust forward to -1.6 rad over 6 ticks while the body leans 0.3 rad.
                float shove = Math.min(1.0F, t / 6.0F);
                leftArm.xRot = -1.6F * shove;
                rightArm.xRot = -1.6F * shove;
                body.xRot = 0.3F * shove;
            }
            case JadeRabbit.MOONCAKE_WALK, JadeRabbit.MOONCAKE_RUN -> {
                // Both paws pressed against the cake, leaning into it
                leftArm.xRot = -1.45F;
                rightArm.xRot = -1.45F;
                // Running leans further than walking.
                body.xRot = action == JadeRabbit.MOONCAKE_RUN ? 0.45F : 0.25F;
                // The stride follows ageInTicks at 0.9 or 0.5 per tick instead of limbSwing, and
                // it replaces the walk swing set earlier.
                float stride = Mth.cos(ageInTicks * (action == JadeRabbit.MOONCAKE_RUN ? 0.9F : 0.5F)) * 0.9F;
                leftLeg.xRot = stride;
                rightLeg.xRot = -stride;
            }
            case JadeRabbit.DEAD -> {
                // The rabbit falls forward over 20 ticks and stays down, ending with the body at
                // 1.3 rad, the head at 0.6 and the ears at 0.8.
                float fall = Math.min(1.0F, t / 20.0F);
                body.xRot = 1.3F * fall;
                head.xRot = 0.6F * fall;
                leftEar.xRot = 0.8F * fall;
                rightEar.xRot = 0.8F * fall;
            }
            // Any other action gets breathing and a tail wag.
            default -> idle(ageInTicks);
        }
        // The air claw runs on its own animation state and overrides whatever arm pose the action
        // set.
        if (entity.airClawAnimation.isStarted()) {
            // A quick two-paw swipe in mid-air
            entity.airClawAnimation.updateTime(ageInTicks, 1.0F);
            // A 250 ms (5-tick) swipe that raises the arms until progress 0.6, at 150 ms. The arms
            // then slash down and reach 0.5 rad at progress 0.85, about 212 ms.
            float swipe = claw(entity.airClawAnimation.getAccumulatedTime() / 250.0F, 0.6F);
            leftArm.xRot = swipe;
            rightArm.xRot = swipe;
        }
    }

    /** The statue pose: standing still, or the hop of a waking statue ({@code animAge} ticks into 12). */
    public void setupStatue(float animAge) {
        // The same reset as setupAnim, but no look, walk or action is applied.
        root.getAllParts().forEach(ModelPart::resetPose);
        moon.visible = false;
        // A negative animAge leaves the plain standing statue. Otherwise the hop runs over 12
        // ticks and holds its clamped end.
        if (animAge >= 0.0F) {
            jump(Mth.clamp(animAge / 12.0F, 0.0F, 1.0F));
        }
    }

    public void renderMoon(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        poseStack.pushPose();
        // The root's transform is applied first, because rendering a child part directly carries
        // only that part's own pose.
        root.translateAndRotate(poseStack);
        // The moon is visible only for this draw and is hidden again afterwards.
        moon.visible = true;
        moon.render(poseStack, buffer, packedLight, packedOverlay, color);
        moon.visible = false;
        poseStack.popPose();
    }

    private void idle(float ageInTicks) {
        // A slow breathing cycle with a period of about 78.5 ticks (2π / 0.08).
        float breath = Mth.sin(ageInTicks * 0.08F);
        body.xRot = 0.03F * breath;
        // Added on top of the reset pose, so each ear swings around its baked 0.15 rad tilt.
        leftEar.zRot += 0.06F * breath;
        rightEar.zRot -= 0.06F * breath;
        tail.yRot = 0.2F * Mth.sin(ageInTicks * 0.15F);
    }

    private void jump(float progress) {
        // Crouch, kick the feet back, tuck them in again for landing
        float kick = Mth.sin(Mth.PI * progress);
        leftLeg.xRot = 1.1F * kick;
        rightLeg.xRot = 1.1F * kick;
        leftArm.xRot = -0.8F * kick;
        rightArm.xRot = -0.8F * kick;
        leftEar.xRot = 0.5F * kick;
        rightEar.xRot = 0.5F * kick;
        body.xRot = 0.2F * kick;
    }

    private void raiseArms(float progress) {
        leftArm.xRot = -2.9F * progress;
        rightArm.xRot = -2.9F * progress;
        leftArm.zRot = -0.25F * progress;
        rightArm.zRot = 0.25F * progress;
    }

    /** Arm angle of a claw swipe: raised until {@code strike}, then slashed down. */
    private static float claw(float progress, float strike) {
        // Progress is clamped to 0..1. The arm rises linearly to -2.6 rad at the strike point,
        // then lerps to 0.5 rad over the next quarter of progress and holds there. For example,
        // with strike 0.6, progress 0.3 gives -2.6*0.3/0.6 = -1.3.
        progress = Mth.clamp(progress, 0.0F, 1.0F);
        if (progress < strike) {
            return -2.6F * progress / strike;
        }
        return Mth.lerp(Math.min(1.0F, (progress - strike) / 0.25F), -2.6F, 0.5F);
    }
}
