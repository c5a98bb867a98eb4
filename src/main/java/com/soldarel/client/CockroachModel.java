/*
 * Shapes and animates the Cockroach entity. createBodyLayer builds a body part carrying the head,
 * antennae, wings and six legs, and the constructor looks those parts up by the same names. The
 * leg names are built from LEGS in both places. setupAnim first resets every part to its baked
 * pose, then adds head yaw and antenna sway, and finishes with either the flight pose or a walking
 * leg swing.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.Cockroach;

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
 * A flat cockroach: body, head with two antennae, three legs per side and two wings that open in flight.
 */
public class CockroachModel extends HierarchicalModel<Cockroach> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(Soldarel.id("cockroach"), "main");
    /**
     * Listed front to back. A leg's index sets its z position, its splay and its gait phase.
     */
    private static final String[] LEGS = {"front", "middle", "hind"};

    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart leftAntenna;
    private final ModelPart rightAntenna;
    private final ModelPart leftWing;
    private final ModelPart rightWing;
    private final ModelPart[] leftLegs = new ModelPart[LEGS.length];
    private final ModelPart[] rightLegs = new ModelPart[LEGS.length];

    public CockroachModel(ModelPart root) {
        this.root = root;
        ModelPart body = root.getChild("body");
        this.head = body.getChild("head");
        this.leftAntenna = head.getChild("left_antenna");
        this.rightAntenna = head.getChild("right_antenna");
        this.leftWing = body.getChild("left_wing");
        this.rightWing = body.getChild("right_wing");
        for (int i = 0; i < LEGS.length; i++) {
            leftLegs[i] = body.getChild("left_" + LEGS[i] + "_leg");
            rightLegs[i] = body.getChild("right_" + LEGS[i] + "_leg");
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition body = mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.0F, -1.0F, -3.5F, 4.0F, 2.0F, 7.0F),
                PartPose.offset(0.0F, 22.5F, 0.0F));
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 9).addBox(-1.5F, -0.5F, -2.0F, 3.0F, 1.5F, 2.0F),
                PartPose.offset(0.0F, 0.0F, -3.5F));
        head.addOrReplaceChild("left_antenna", CubeListBuilder.create()
                        .texOffs(10, 9).addBox(-0.5F, 0.0F, -6.0F, 1.0F, 0.0F, 6.0F),
                PartPose.offsetAndRotation(1.0F, -0.5F, -2.0F, 0.35F, 0.3F, 0.0F));
        head.addOrReplaceChild("right_antenna", CubeListBuilder.create()
                        .texOffs(10, 9).mirror().addBox(-0.5F, 0.0F, -6.0F, 1.0F, 0.0F, 6.0F),
                PartPose.offsetAndRotation(-1.0F, -0.5F, -2.0F, 0.35F, -0.3F, 0.0F));
        body.addOrReplaceChild("left_wing", CubeListBuilder.create()
                        .texOffs(0, 16).addBox(0.0F, 0.0F, 0.0F, 3.0F, 0.0F, 7.0F),
                PartPose.offset(-0.5F, -1.05F, -3.0F));
        body.addOrReplaceChild("right_wing", CubeListBuilder.create()
                        .texOffs(0, 16).mirror().addBox(-3.0F, 0.0F, 0.0F, 3.0F, 0.0F, 7.0F),
                PartPose.offset(0.5F, -1.05F, -3.0F));
        for (int i = 0; i < LEGS.length; i++) {
            // Legs sit at z -2, 0 and 2. Left legs fan out by (1 - i) * 0.4, which gives 0.4, 0
            // and -0.4 rad about Y, and right legs take the opposite signs.
            float z = -2.0F + i * 2.0F;
            body.addOrReplaceChild("left_" + LEGS[i] + "_leg", CubeListBuilder.create()
                            .texOffs(22, 16).addBox(0.0F, 0.0F, -0.5F, 3.0F, 0.0F, 1.0F),
                    PartPose.offsetAndRotation(2.0F, 0.5F, z, 0.0F, (1 - i) * 0.4F, 0.5F));
            body.addOrReplaceChild("right_" + LEGS[i] + "_leg", CubeListBuilder.create()
                            .texOffs(22, 16).mirror().addBox(-3.0F, 0.0F, -0.5F, 3.0F, 0.0F, 1.0F),
                    PartPose.offsetAndRotation(-2.0F, 0.5F, z, 0.0F, (i - 1) * 0.4F, -0.5F));
        }
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(Cockroach entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                         float netHeadYaw, float headPitch) {
        // The reset is needed because the antenna and leg swings below add to the current
        // rotation, and without it they would build up frame after frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        // Takes half the head yaw, in radians: a 40 degree turn gives about 0.35 rad.
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.5F;
        // Idle: the antennae keep feeling around
        float feel = Mth.sin(ageInTicks * 0.35F) * 0.2F;
        // The sway is added on the left and taken away on the right, so the antennae open and
        // close together about their baked spread. One cycle lasts about 18 ticks.
        leftAntenna.yRot += feel;
        rightAntenna.yRot -= feel;
        if (entity.flyAnimationState.isStarted()) {
            // Flight: wings spread and buzz, legs tucked in
            float buzz = Mth.sin(ageInTicks * 2.6F) * 0.35F;
            leftWing.zRot = -0.6F - buzz;
            leftWing.yRot = -0.5F;
            rightWing.zRot = 0.6F + buzz;
            rightWing.yRot = 0.5F;
            for (int i = 0; i < LEGS.length; i++) {
                leftLegs[i].zRot = 0.9F;
                rightLegs[i].zRot = -0.9F;
            }
            // Returning here skips the walking swing, so the tucked legs stay still in flight.
            return;
        }
        // Scuttle: the legs of each side move in two alternating sets
        for (int i = 0; i < LEGS.length; i++) {
            // Front and hind legs share phase 0, and the middle leg runs half a cycle behind. At
            // full limbSwingAmount with cosine 1, the front and hind legs gain 0.6 rad and the
            // middle one loses 0.6. At limbSwingAmount 0 the legs stay still.
            float phase = (i % 2 == 0 ? 0.0F : Mth.PI);
            float swing = Mth.cos(limbSwing * 1.8F + phase) * 0.6F * limbSwingAmount;
            leftLegs[i].yRot += swing;
            rightLegs[i].yRot += swing;
        }
    }
}
