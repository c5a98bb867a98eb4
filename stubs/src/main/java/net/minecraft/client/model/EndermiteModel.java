// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.Entity;

public class EndermiteModel<T extends Entity> extends HierarchicalModel<T> {
    private static final int SEGMENTS = 4;

    private final ModelPart root;

    public EndermiteModel(ModelPart root) {
        this.root = root;
    }

    /** Four body segments in a row (stand-in boxes, not vanilla geometry). */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        for (int i = 0; i < SEGMENTS; i++) {
            mesh.getRoot().addOrReplaceChild("segment" + i,
                    CubeListBuilder.create().addBox(-2.0F, 0.0F, -1.0F, 4.0F, 3.0F, 2.0F),
                    PartPose.offset(0.0F, 21.0F, i * 2.0F - 4.0F));
        }
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    /**
     * Leaves the segments still, unlike Minecraft, which sways each one by ageInTicks.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
    }
}
