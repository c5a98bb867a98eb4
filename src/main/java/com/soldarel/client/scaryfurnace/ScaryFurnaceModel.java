/*
 * Builds and poses a two-box mesh: a fixed base "bone" and a hinged lid "upper" that is its child.
 * The renderer calls pose each frame with the block entity's state and elapsed ticks before
 * drawing. pose resets every part first. It then either holds the lid at the open angle or samples
 * the opening or closing clip. setupAnim does nothing, so all posing goes through pose.
 */
package com.soldarel.client.scaryfurnace;

import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

public final class ScaryFurnaceModel extends HierarchicalModel<net.minecraft.world.entity.Entity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("soldarel", "scary_furnace"), "main");

    private final ModelPart root;
    private final ModelPart upper;
    /**
     * Scratch vector reused by KeyframeAnimations.animate, so sampling a clip needs no new vector
     * per frame.
     */
    private final Vector3f cache = new Vector3f();

    public ScaryFurnaceModel(ModelPart root) {
        this.root = root;
        // The baked root must contain "bone" with child "upper", as layer() builds it;
        // ModelPart.getChild throws otherwise.
        this.upper = root.getChild("bone").getChild("upper");
    }

    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition bone = root.addOrReplaceChild("bone", CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-16.0F, -8.0F, 0.0F, 16.0F, 8.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offset(8.0F, 24.0F, -8.0F));
        // The lid pivot sits at the base's top (y -8) and back edge (z 16). Its box extends 16
        // towards negative z, so it covers the base exactly, and rotating xRot swings it up about
        // that back edge.
        bone.addOrReplaceChild("upper", CubeListBuilder.create()
                        .texOffs(0, 24)
                        .addBox(-8.0F, -8.0F, -16.0F, 16.0F, 8.0F, 16.0F, new CubeDeformation(0.0F)),
                PartPose.offset(-8.0F, -8.0F, 16.0F));
        // Both boxes share one 64x64 texture: the base reads from UV (0,0) and the lid from
        // (0,24).
        return LayerDefinition.create(mesh, 64, 64);
    }

    public ModelPart root() {
        return this.root;
    }

    @Override
    public void setupAnim(net.minecraft.world.entity.Entity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
    }

    // state 1 = opening, 2 = open, 3 = closing; anything else leaves the lid in its rest pose
    public void pose(int state, float age) {
        // Without the reset, an earlier frame's lid rotation would persist, for example after
        // switching from open back to the rest state.
        this.root.getAllParts().forEach(ModelPart::resetPose);
        if (state == 2) {
            // This is -π/2 radians (-90 degrees), the opening clip's final angle, so moving from
            // opening to open does not jump.
            this.upper.xRot = -1.5707964F;
        } else if (state == 1 || state == 3) {
            // Age is in ticks, and multiplying by 50 gives milliseconds. For example, 10 ticks
            // gives 500 ms, where the opening clip reaches -90 degrees. Negative ages are clamped
            // to 0, and the 1.0 scale applies the clip's angles unchanged.
            KeyframeAnimations.animate(this,
                    state == 1 ? ScaryFurnaceAnimations.OPENING : ScaryFurnaceAnimations.CLOSING,
                    (long) (Math.max(0.0F, age) * 50.0F), 1.0F, this.cache);
        }
    }
}
