/*
 * Defines a necklace model that is drawn over a humanoid body. It extends HumanoidModel so it
 * follows the wearer's body pose, but it shows only body and renders no head parts. layer() must
 * still create every part HumanoidModel looks up, so the head, hat, arm and leg parts are added
 * with no cubes. The cord and the silverfish pendant are children of body, so they move with it.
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

/** The silverfish necklace: a cord around the neck with a curled silverfish hanging on the chest. */
public final class VerminNecklaceModel<T extends LivingEntity> extends HumanoidModel<T> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("soldarel", "silverfish_necklace"), "main");

    /**
     * setAllVisible hides every part. Turning body back on shows the necklace beneath it, while
     * the empty head and limb parts stay hidden.
     */
    public VerminNecklaceModel(ModelPart root) {
        super(root);
        setAllVisible(false);
        body.visible = true;
    }

    /**
     * An empty list means no head or hat is drawn; only body and its children take part in
     * rendering.
     */
    @Override
    protected Iterable<ModelPart> headParts() {
        return List.of();
    }

    /**
     * Only body is drawn, and the cord and pendant come with it as its descendants.
     */
    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(body);
    }

    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        // These parts carry no cubes. They exist only so the HumanoidModel constructor finds every
        // child it asks for.
        for (String empty : new String[] {"head", "hat", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            mesh.getRoot().addOrReplaceChild(empty, CubeListBuilder.create(), PartPose.ZERO);
        }
        PartDefinition body = mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        // necklace_all has no pose of its own. It only groups the cord and pendant under body.
        PartDefinition necklace = body.addOrReplaceChild("necklace_all", CubeListBuilder.create(), PartPose.ZERO);
        // Cord: behind the neck, over both shoulders, down to the chest.
        necklace.addOrReplaceChild("cord_back", CubeListBuilder.create().texOffs(0, 39).addBox(-3.0F, -0.5F, 2.1F, 6.0F, 1.0F, 1.0F), PartPose.ZERO);
        necklace.addOrReplaceChild("cord_left", CubeListBuilder.create().texOffs(16, 39).addBox(2.6F, -0.5F, -2.6F, 1.0F, 1.0F, 5.0F), PartPose.ZERO);
        necklace.addOrReplaceChild("cord_right", CubeListBuilder.create().texOffs(16, 39).mirror().addBox(-3.6F, -0.5F, -2.6F, 1.0F, 1.0F, 5.0F), PartPose.ZERO);
        // The front cords start at the ends of the shoulder cords, at z -2.6. Each tilts 0.45
        // radians about z, the right one the opposite way.
        necklace.addOrReplaceChild("cord_front_left", CubeListBuilder.create().texOffs(28, 34).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F), PartPose.offsetAndRotation(2.6F, 0.0F, -2.6F, 0.0F, 0.0F, 0.45F));
        necklace.addOrReplaceChild("cord_front_right", CubeListBuilder.create().texOffs(28, 34).mirror().addBox(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F), PartPose.offsetAndRotation(-2.6F, 0.0F, -2.6F, 0.0F, 0.0F, -0.45F));
        // Pendant: a silverfish curled head down, three segments from head to tail.
        PartDefinition fish = necklace.addOrReplaceChild("silverfish", CubeListBuilder.create(), PartPose.offset(0.0F, 4.0F, -3.0F));
        fish.addOrReplaceChild("segment0", CubeListBuilder.create().texOffs(32, 12).addBox(-1.0F, 0.0F, -0.5F, 2.0F, 1.5F, 1.0F), PartPose.ZERO);
        fish.addOrReplaceChild("segment1", CubeListBuilder.create().texOffs(32, 16).addBox(-1.5F, 1.5F, -0.75F, 3.0F, 2.0F, 1.5F), PartPose.ZERO);
        fish.addOrReplaceChild("segment2", CubeListBuilder.create().texOffs(32, 20).addBox(-1.0F, 3.5F, -0.5F, 2.0F, 1.5F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.2F));
        fish.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(32, 24).addBox(-0.5F, 5.0F, -0.25F, 1.0F, 1.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.35F));
        // The texture is 64 by 64, and the necklace's texOffs must fit inside it.
        return LayerDefinition.create(mesh, 64, 64);
    }
}
