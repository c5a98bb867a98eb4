/*
 * Builds and animates a small humanoid model for OutlawAllay entities. createBodyLayer defines a
 * body part with a head, two arms and two wings as its children. The constructor looks those parts
 * up by the same names, and setupAnim poses them. Every limb hangs off body, so any move or tilt
 * of body carries the head, arms and wings with it. translateToHand walks the same root, body and
 * arm chain, so a held item follows the animated arm.
 */
package com.soldarel.client.outlawallay;

import com.soldarel.Soldarel;
import com.soldarel.content.outlawallay.OutlawAllay;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * The outlaw allay: a small floating spirit with a big head, short arms that hold its item and two
 * fluttering wings. The head part is named {@code head} for the headless and head-stretch rendering.
 */
public final class OutlawAllayModel extends HierarchicalModel<OutlawAllay> implements ArmedModel {
    /**
     * Key under which this model's layer is registered and baked: path outlaw_allay, layer name
     * main.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(Soldarel.id("outlaw_allay"), "main");

    /**
     * Kept so root() can return the top part, and so setupAnim can reset every part from it.
     */
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightWing;
    private final ModelPart leftWing;

    /**
     * The child names looked up here must match those created in createBodyLayer, since getChild
     * throws for an unknown name.
     */
    public OutlawAllayModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
        this.rightWing = body.getChild("right_wing");
        this.leftWing = body.getChild("left_wing");
    }

    /**
     * Units are model pixels, with y growing downward. The body pivots at y 17, and its 3x5x2 box
     * extends down from there. The 5x5x5 head box spans y -5 to 0, so it sits on top of the body.
     * The wings are zero-width 5x7 planes pivoted one pixel behind the body's centre plane.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition body = mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 10).addBox(-1.5F, 0.0F, -1.0F, 3.0F, 5.0F, 2.0F),
                PartPose.offset(0.0F, 17.0F, 0.0F));
        // With a zero pose, the head pivots at the top centre of the body, so yaw and pitch turn
        // it about the neck.
        body.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.5F, -5.0F, -2.5F, 5.0F, 5.0F, 5.0F),
                PartPose.ZERO);
        // The arms pivot at the body's upper corners, 1.5 pixels either side of centre. The right
        // box extends toward negative x, and the left one, mirrored, toward positive x.
        body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(20, 0).addBox(-1.0F, 0.0F, -1.0F, 1.0F, 4.0F, 2.0F),
                PartPose.offset(-1.5F, 0.5F, 0.0F));
        body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .texOffs(20, 0).mirror().addBox(0.0F, 0.0F, -1.0F, 1.0F, 4.0F, 2.0F),
                PartPose.offset(1.5F, 0.5F, 0.0F));
        body.addOrReplaceChild("right_wing", CubeListBuilder.create()
                        .texOffs(10, 10).addBox(0.0F, 0.0F, 0.0F, 0.0F, 5.0F, 7.0F),
                PartPose.offset(-0.5F, 0.5F, 1.0F));
        body.addOrReplaceChild("left_wing", CubeListBuilder.create()
                        .texOffs(10, 10).mirror().addBox(0.0F, 0.0F, 0.0F, 0.0F, 5.0F, 7.0F),
                PartPose.offset(0.5F, 0.5F, 1.0F));
        // The texture is 32 by 32 pixels, and every texOffs above must fit inside it.
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(OutlawAllay entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // resetPose restores each part to its createBodyLayer pose. Without it, the += on body.y
        // would build up from call to call, and arm angles set for a held item would remain after
        // the item is gone.
        root.getAllParts().forEach(ModelPart::resetPose);
        // Head angles arrive in degrees but ModelPart uses radians. For example, a 90 degree yaw
        // becomes about 1.571.
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        // Hovering: a slow bob, the body leaning into its flight, wings beating
        body.y += Mth.sin(ageInTicks * 0.12F) * 0.6F;
        // The body tilts forward by up to 0.5 radians as limbSwingAmount rises to 1. With no
        // movement it stays upright.
        body.xRot = 0.5F * limbSwingAmount;
        // flap swings between -0.45 and 0.45. Added to the ±0.45 rest angles, the right wing
        // ranges from -0.9 to 0 and the left from 0.9 to 0, always mirrored.
        float flap = Mth.cos(ageInTicks * 1.4F) * 0.45F;
        rightWing.yRot = -0.45F + flap;
        leftWing.yRot = 0.45F - flap;
        // With an empty main hand, the arms hang 0.2 radians outward and sway a further ±0.15.
        if (entity.getMainHandItem().isEmpty()) {
            float sway = Mth.sin(ageInTicks * 0.1F) * 0.15F;
            rightArm.zRot = 0.2F + sway;
            leftArm.zRot = -0.2F - sway;
        } else {
            // Holding something: both arms forward around it
            rightArm.xRot = -1.0F;
            leftArm.xRot = -1.0F;
            rightArm.yRot = -0.25F;
            leftArm.yRot = 0.25F;
        }
    }

    @Override
    public void translateToHand(HumanoidArm side, PoseStack poseStack) {
        // The order root, body, arm must follow the part hierarchy, so the item picks up the bob,
        // the lean and the arm pose set in setupAnim.
        root.translateAndRotate(poseStack);
        body.translateAndRotate(poseStack);
        (side == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(poseStack);
        // Held items are placed for a 12-pixel humanoid arm: shorten the reach and the item
        poseStack.translate(0.0F, -0.1875F, 0.0F);
        // 0.1875 is 3/16 of a block, three model pixels. The 0.7 scale then shrinks everything
        // drawn afterwards, including the item.
        poseStack.scale(0.7F, 0.7F, 0.7F);
    }
}
