/*
 * Defines the cowboy hat as a HumanoidModel whose only drawn geometry hangs off the head, so it
 * follows head rotation like a helmet. layer() builds the mesh on a 64 by 64 texture, and the
 * constructor takes the baked root, hides every part but the head and enlarges the hat.
 */
package com.soldarel.client.lasso;

import com.soldarel.Soldarel;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public final class CowboyHatModel<T extends LivingEntity> extends HumanoidModel<T> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Soldarel.id("cowboy_hat"), "main");
    /**
     * Scale applied to all three axes of hat_anchor, so everything below it is drawn 6% larger
     * around the anchor's pivot.
     */
    public static final float WEAR_SCALE = 1.06F;

    public CowboyHatModel(ModelPart root) {
        super(root);
        setAllVisible(false);
        head.visible = true;
        // getChild throws if hat_anchor is missing, so this constructor only works with a root
        // baked from layer().
        ModelPart anchor = head.getChild("hat_anchor");
        anchor.xScale = WEAR_SCALE;
        anchor.yScale = WEAR_SCALE;
        anchor.zScale = WEAR_SCALE;
    }

    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // HumanoidModel's constructor looks these parts up by name, so they exist as empty parts
        // that draw nothing.
        for (String empty : new String[] {"hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            root.addOrReplaceChild(empty, CubeListBuilder.create(), PartPose.ZERO);
        }
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition anchor = head.addOrReplaceChild("hat_anchor", CubeListBuilder.create(),
                PartPose.offset(-0.69207394F, -11.671384F, -1.03244F));
        // The brim and crown sit under a bone turned 1.5708 radians, a quarter turn, about Y; the
        // two side strips below it are tilted by plus and minus 0.2531 radians about X as mirror
        // images.
        PartDefinition bone = anchor.addOrReplaceChild("bone", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-6.1F, 0.5576F, -3.4471F, 11.0F, 1.0F, 7.0F)
                        .texOffs(0, 18).addBox(-3.6F, -4.5424F, -3.4471F, 6.0F, 6.0F, 7.0F)
                        .texOffs(0, 8).addBox(-4.6F, -0.5424F, -4.4471F, 8.0F, 1.0F, 9.0F)
                        .texOffs(26, 28).addBox(2.7F, -0.8424F, -0.5471F, 1.0F, 1.0F, 1.0F),
                PartPose.offsetAndRotation(0.6F, 1.8588F, 0.374F, 0.0F, 1.5708F, 0.0F));
        bone.addOrReplaceChild("cube_r1", CubeListBuilder.create()
                        .texOffs(26, 23).addBox(-5.0F, 0.2765F, -0.1022F, 11.0F, 1.0F, 4.0F),
                PartPose.offsetAndRotation(-1.2F, 0.1759F, 2.6647F, 0.2531F, 0.0F, 0.0F));
        bone.addOrReplaceChild("cube_r2", CubeListBuilder.create()
                        .texOffs(26, 18).addBox(-5.0F, 0.2765F, -3.8978F, 11.0F, 1.0F, 4.0F),
                PartPose.offsetAndRotation(-1.2F, 0.1406F, -2.7765F, -0.2531F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }
}
