/*
 * Builds and draws the helmet with its lenses raised. The mesh reuses the strap from
 * BinocularsHelmetOpenModel.addStrap and the cubes from its lenses builder, and changes only the
 * pose of the lenses. BinocularsHelmetLayer bakes LAYER_LOCATION into a root part, the constructor
 * keeps its "helmet" child, and renderToBuffer draws that child along with the lenses under it.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.RenderType;

/**
 * The binoculars helmet with its two lenses flipped up onto the brow.
 * Drawn from the head pivot of a humanoid head (8 pixels tall, above the pivot).
 */
public class BinocularsHelmetClosedModel extends Model {
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(Soldarel.id("binoculars_helmet_closed"), "main");

    private final ModelPart helmet;

    public BinocularsHelmetClosedModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.helmet = root.getChild("helmet");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The lenses hang from the strap part, so drawing "helmet" draws them too. Their pivot
        // sits at y -7, z -4.5, near the top front of the head. A -1.9 rad turn about X (about 109
        // degrees) swings the forward-pointing lens boxes up against the brow.
        BinocularsHelmetOpenModel.addStrap(mesh.getRoot()).addOrReplaceChild("lenses", BinocularsHelmetOpenModel.lenses(),
                PartPose.offsetAndRotation(0.0F, -7.0F, -4.5F, -1.9F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        helmet.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
