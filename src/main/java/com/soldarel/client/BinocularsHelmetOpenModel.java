/*
 * Builds the helmet with its lenses lowered. It also holds the two mesh builders that the closed
 * variant calls, so both layouts use the same UVs on one 32x32 texture. The constructor keeps the
 * baked "helmet" child, and renderToBuffer draws it together with the lenses attached beneath it.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

/**
 * The binoculars helmet with its two lenses lowered in front of the eyes.
 * Drawn from the head pivot of a humanoid head (8 pixels tall, above the pivot).
 */
public class BinocularsHelmetOpenModel extends Model {
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(Soldarel.id("binoculars_helmet_open"), "main");

    private final ModelPart helmet;

    public BinocularsHelmetOpenModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.helmet = root.getChild("helmet");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The pivot is at eye height, just ahead of the face at z -4. Unrotated, the 4-deep lens
        // boxes run from z -8.5 to -4.5 in front of it.
        addStrap(mesh.getRoot()).addOrReplaceChild("lenses", lenses(), PartPose.offset(0.0F, -4.5F, -4.5F));
        return LayerDefinition.create(mesh, 32, 32);
    }

    // Shared by both helmet models, so one texture serves both.
    static PartDefinition addStrap(PartDefinition root) {
        // Returns the "helmet" part so a caller can attach the lenses to it. The crown box spans y
        // -8 to -6 over the 8-pixel head, and the band runs across the back at z 3.5 to 4.5. A 0.3
        // deformation grows each box outward, so it sits outside the head surface.
        return root.addOrReplaceChild("helmet", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 2.0F, 8.0F, new CubeDeformation(0.3F))
                        .texOffs(0, 10).addBox(-4.0F, -6.0F, 3.5F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.3F)),
                PartPose.ZERO);
    }

    static CubeListBuilder lenses() {
        // Two 3-pixel tubes run at x -3.5 to -0.5 and 0.5 to 3.5, the second mirrored so it reuses
        // the UVs at 0,14. A 1x1x2 bridge fills the gap between them.
        return CubeListBuilder.create()
                .texOffs(0, 14).addBox(-3.5F, -1.25F, -4.0F, 3.0F, 2.5F, 4.0F)
                .texOffs(0, 14).mirror().addBox(0.5F, -1.25F, -4.0F, 3.0F, 2.5F, 4.0F)
                .texOffs(14, 14).addBox(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 2.0F);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        helmet.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
