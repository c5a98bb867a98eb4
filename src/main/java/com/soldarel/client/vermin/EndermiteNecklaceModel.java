/*
 * Builds a humanoid armor model whose only drawn geometry is a necklace hanging from the body.
 * layer() creates the head, hat, arm and leg parts empty and hangs a tree of parts under body: one
 * group for the whole necklace, two string groups and a pendant holding a small silverfish shape.
 * The constructor hides everything except body, and headParts() and bodyParts() hand only body to
 * HumanoidModel's render pass, so the necklace draws through body's children. LAYER is the
 * location key for this definition.
 */
package com.soldarel.client.vermin;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class EndermiteNecklaceModel<T extends LivingEntity> extends HumanoidModel<T> {
    public EndermiteNecklaceModel(ModelPart root) {
        super(root);
        // Every standard part is hidden first, then body is switched back on, because ModelPart
        // skips the children of an invisible part and every necklace piece is a child of body.
        setAllVisible(false);
        body.visible = true;
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        // An empty head list means the head and hat groups contribute nothing, even if their
        // visibility is changed later.
        return List.of();
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        // Only body is rendered here; the necklace cubes follow its pose as nested children.
        return List.of(body);
    }

    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        // HumanoidModel's constructor looks up each of these names with getChild, which throws if
        // a name is absent, so they must exist even though they hold no cubes.
        for (String empty : new String[] {"head", "hat", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            mesh.getRoot().addOrReplaceChild(empty, CubeListBuilder.create(), PartPose.ZERO);
        }
        // Body has no cubes and a zero pose, so every necklace offset below is measured from the
        // body pivot.
        PartDefinition body = mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        // A single parent group lets this one offset and rotation place the whole necklace at
        // once.
        PartDefinition all = body.addOrReplaceChild("necklace_all", CubeListBuilder.create(), PartPose.offsetAndRotation(0.75F, -1.2F, 1.6F, 0.1531F, 0.1348F, -0.0219F));
        all.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(32, 6).addBox(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 5.0F), PartPose.offsetAndRotation(0.15F, 0.1989F, -0.8077F, 1.4835F, 0.9163F, 1.5708F));
        // The necklace4 and necklace3 strings mirror each other: their cubes swap the sign of the
        // x offset and of the y and z rotations. For example, cube_r2 sits at x 5.1 with y
        // rotation -0.4724, while cube_r5 sits at x -5.1 with y rotation 0.4724.
        PartDefinition stringNeck = all.addOrReplaceChild("necklace4", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.05F, -0.5F, 0.0F, 0.0F, 0.0F, -0.2618F));
        stringNeck.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(0, 39).addBox(0.0F, -1.0F, 1.0F, 1.0F, 1.0F, 4.0F), PartPose.offsetAndRotation(5.1F, 4.6F, -3.8F, 0.7527F, -0.4724F, -0.4029F));
        stringNeck.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(20, 39).addBox(0.0F, -1.0F, -2.0F, 1.0F, 1.0F, 3.0F), PartPose.offsetAndRotation(2.2F, 5.8F, -5.3F, 0.9001F, 0.6808F, 0.6707F));
        stringNeck.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(28, 34).addBox(0.0F, -1.0F, -3.0F, 1.0F, 1.0F, 4.0F), PartPose.offsetAndRotation(4.0F, 4.0F, -3.0F, 0.7025F, 0.3419F, 0.2766F));
        PartDefinition stringBack = all.addOrReplaceChild("necklace3", CubeListBuilder.create(), PartPose.offsetAndRotation(0.35F, -1.2F, -0.6F, 0.0873F, 0.0F, 0.1745F));
        stringBack.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(10, 39).addBox(-1.0F, -1.0F, 1.0F, 1.0F, 1.0F, 4.0F), PartPose.offsetAndRotation(-5.1F, 4.6F, -3.8F, 0.7527F, 0.4724F, 0.4029F));
        stringBack.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(28, 39).addBox(-1.0F, -1.0F, -2.0F, 1.0F, 1.0F, 3.0F), PartPose.offsetAndRotation(-2.2F, 5.8F, -5.3F, 0.9001F, -0.6808F, -0.6707F));
        stringBack.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(38, 34).addBox(-1.0F, -1.0F, -3.0F, 1.0F, 1.0F, 4.0F), PartPose.offsetAndRotation(-4.0F, 4.0F, -3.0F, 0.7025F, -0.3419F, -0.2766F));
        // Offsets add down the tree, so the silverfish sits at this pendant offset plus its own
        // (0, -1.4, -0.7).
        PartDefinition pendant = all.addOrReplaceChild("silverfish_jade", CubeListBuilder.create(), PartPose.offset(-0.45F, 6.2F, -10.5F));
        PartDefinition fish = pendant.addOrReplaceChild("silverfish", CubeListBuilder.create(), PartPose.offset(0.0F, -1.4F, -0.7F));
        fish.addOrReplaceChild("body1", CubeListBuilder.create().texOffs(32, 12).addBox(-1.5F, 0.0F, 1.0F, 3.0F, 2.0F, 2.0F), PartPose.offset(0.0F, 0.0F, 0.0F));
        // body2, wing1 and wing3 hold no cubes and only carry a pose.
        fish.addOrReplaceChild("body2", CubeListBuilder.create(), PartPose.offset(0.0F, -1.0F, 2.0F));
        fish.addOrReplaceChild("body3", CubeListBuilder.create().texOffs(24, 27).addBox(-3.0F, 0.0F, -1.5F, 6.0F, 4.0F, 3.0F), PartPose.offset(0.0F, -2.0F, 4.5F));
        fish.addOrReplaceChild("wing1", CubeListBuilder.create(), PartPose.offset(0.0F, -6.0F, 4.5F));
        fish.addOrReplaceChild("wing3", CubeListBuilder.create(), PartPose.offset(0.0F, -3.0F, 2.0F));
        // Every texOffs value above is a coordinate on this 64 by 64 texture.
        return LayerDefinition.create(mesh, 64, 64);
    }

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("soldarel", "endermite_necklace"), "main");
}
