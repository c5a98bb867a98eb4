/*
 * Draws a flip-flop under each foot of a humanoid, using a small baked mesh with a sole and a
 * strap on each of two leg parts. The parts do not animate on their own, because setupAnim is
 * empty. The caller must call copyLegPose with the wearer's humanoid model before renderToBuffer,
 * or the flip-flops stay in their default standing pose. Rendering draws only the two leg parts,
 * and each carries its own copy of the same two cubes.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * A flip-flop under each foot of a humanoid: a sole and a thong strap, posed like the wearer's legs.
 */
public class FlipFlopFeetModel<T extends LivingEntity> extends EntityModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(Soldarel.id("flip_flop_feet"), "main");

    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    public FlipFlopFeetModel(ModelPart root) {
        // Both names must match the children that createBodyLayer adds, so the root passed in
        // should be baked from that layer definition.
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Leg pivots match the humanoid legs; the feet end 12 pixels below them.
        CubeListBuilder flipFlop = CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.5F, 11.75F, -3.0F, 5.0F, 0.5F, 6.0F)
                .texOffs(0, 7).addBox(-2.25F, 10.5F, -2.25F, 4.5F, 1.25F, 0.5F);
        // One builder serves both feet. The sole spans y 11.75 to 12.25, centred on the foot
        // bottom 12 pixels below the pivot, and is 5 by 6 pixels, a little wider than a leg. The
        // strap rises from 10.5 to 11.75 and sits on top of it.
        root.addOrReplaceChild("right_leg", flipFlop, PartPose.offset(-1.9F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_leg", flipFlop, PartPose.offset(1.9F, 12.0F, 0.0F));
        // The texture is 32 by 16 pixels: the sole is cut from offset (0, 0) and the strap from
        // (0, 7).
        return LayerDefinition.create(mesh, 32, 16);
    }

    public void copyLegPose(HumanoidModel<?> humanoid) {
        rightLeg.copyFrom(humanoid.rightLeg);
        leftLeg.copyFrom(humanoid.leftLeg);
        // Visibility is copied on its own line so that a hidden leg also hides its flip-flop.
        rightLeg.visible = humanoid.rightLeg.visible;
        leftLeg.visible = humanoid.leftLeg.visible;
    }

    /**
     * Left empty on purpose, because the pose comes only from copyLegPose.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        rightLeg.render(poseStack, buffer, packedLight, packedOverlay, color);
        leftLeg.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
