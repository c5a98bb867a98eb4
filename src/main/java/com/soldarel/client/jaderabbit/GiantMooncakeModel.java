/*
 * Model of the mooncake entity. Its single part is made of three overlapping boxes that
 * approximate a disc. setupAnim rotates that part about X by the entity's roll angle. The angle is
 * read from the entity with the partial tick recovered from ageInTicks.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.Soldarel;
import com.soldarel.content.jaderabbit.GiantMooncake;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.util.Mth;

/**
 * The giant mooncake, standing on its rim like a wheel (one block across before scaling)
 * and rolling forward as it is pushed.
 */
public final class GiantMooncakeModel extends HierarchicalModel<GiantMooncake> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(Soldarel.id("giant_mooncake"), "main");

    private final ModelPart root;
    private final ModelPart cake;

    public GiantMooncakeModel(ModelPart root) {
        this.root = root;
        this.cake = root.getChild("cake");
    }

    /**
     * All three boxes are 6 wide on X. One is 16 tall by 10 deep, one is 10 tall by 16 deep, and
     * one is 14 by 14 to fill the corners. The pivot at y 16 lets the 8-pixel radius reach y 24,
     * the foot level in model space.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // A 16-pixel disc, 6 pixels thick, approximated by crossed boxes; pivot at its centre
        mesh.getRoot().addOrReplaceChild("cake", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.0F, -8.0F, -5.0F, 6.0F, 16.0F, 10.0F)
                        .texOffs(0, 26).addBox(-3.0F, -5.0F, -8.0F, 6.0F, 10.0F, 16.0F)
                        .texOffs(48, 0).addBox(-3.0F, -7.0F, -7.0F, 6.0F, 14.0F, 14.0F),
                PartPose.offset(0.0F, 16.0F, 0.0F));
        // 128x64 texture, with the boxes laid out at u 0 and u 48.
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(GiantMooncake entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // ageInTicks is tickCount plus the partial tick, so the difference gives the fraction
        // back. For example, 120.4 - 120 = 0.4.
        float partialTick = ageInTicks - entity.tickCount;
        // Converts degrees to radians. The rotation is about X, the disc's axle, so the cake rolls
        // forward and back.
        cake.xRot = entity.getRollDegrees(partialTick) * Mth.DEG_TO_RAD;
    }
}
