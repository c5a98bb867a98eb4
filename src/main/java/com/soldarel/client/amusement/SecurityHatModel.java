/*
 * Builds a humanoid armour model whose only visible part is the head, and the head carries a cap
 * mesh on a child anchor. The layer definition creates each humanoid part that the HumanoidModel
 * constructor looks up, and it leaves all but the head empty. The constructor then hides
 * everything except the head and keeps a handle to the cap part, so that part can be drawn on its
 * own.
 */
package com.soldarel.client.amusement;

import com.soldarel.Soldarel;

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

/**
 * A peaked security cap. Worn as armor it sits on the humanoid head; {@link SecurityHatLayer} draws
 * {@link #hatGeometry} alone on golem heads. The geometry's brim bottom lies 3 pixels below its origin.
 */
public final class SecurityHatModel extends HumanoidModel<LivingEntity> {
    /**
     * Layer key for the mesh built by layer().
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Soldarel.id("security_hat"), "main");
    public static final ResourceLocation TEXTURE = Soldarel.id("textures/entity/security_hat.png");

    /**
     * The cap part is a grandchild of head. When rendered directly, it carries only its own pose,
     * not the head's.
     */
    public final ModelPart hatGeometry;

    public SecurityHatModel(ModelPart root) {
        super(root);
        // Hides every humanoid part and then shows the head again. The head has no cubes of its
        // own, so only the cap shows when the model is worn.
        setAllVisible(false);
        head.visible = true;
        hatGeometry = head.getChild("hat_anchor").getChild("hat_geometry");
    }

    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The humanoid constructor looks these children up, so they must exist, but they get no
        // cubes.
        for (String empty : new String[] {"hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            root.addOrReplaceChild(empty, CubeListBuilder.create(), PartPose.ZERO);
        }
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        // The humanoid crown is 8 pixels above the head pivot.
        PartDefinition anchor = head.addOrReplaceChild("hat_anchor", CubeListBuilder.create(),
                PartPose.offset(0.0F, -11.0F, 0.0F));
        // The cap is built from four boxes. A 9x3x9 band runs from y 0 to 3, putting the brim
        // bottom 3 pixels below the origin. A 10x2x10 top sits above the band. A 9x1x3 visor at y
        // 2..3 juts forward to z -7.5. A 2x2 badge lies flat on the band's front face.
        anchor.addOrReplaceChild("hat_geometry", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.5F, 0.0F, -4.5F, 9.0F, 3.0F, 9.0F)
                        .texOffs(0, 12).addBox(-5.0F, -2.0F, -5.0F, 10.0F, 2.0F, 10.0F)
                        .texOffs(0, 24).addBox(-4.5F, 2.0F, -7.5F, 9.0F, 1.0F, 3.0F)
                        .texOffs(24, 24).addBox(-1.0F, 0.5F, -4.75F, 2.0F, 2.0F, 0.25F),
                PartPose.ZERO);
        // 64x32 texture. The texOffs above place the parts in rows at v 0, 12 and 24.
        return LayerDefinition.create(mesh, 64, 32);
    }
}
