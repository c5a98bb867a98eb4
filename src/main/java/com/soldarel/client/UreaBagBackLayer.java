package com.soldarel.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws a carried urea bag on the carrier's back, as tall as the bag was packed
 * (the height comes from the {@code carried_urea_bag} payload).
 */
public class UreaBagBackLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    public UreaBagBackLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Zero or below means nothing is carried.
        float height = UreaBagClientState.carriedHeight(entity.getId());
        if (height <= 0.0F) {
            return;
        }
        ModelPart body = null;
        // Humanoids use their body part and hierarchical models use a descendant named "body". Any
        // other model draws from the entity's origin.
        if (getParentModel() instanceof HumanoidModel<?> humanoid) {
            body = humanoid.body;
        } else if (getParentModel() instanceof HierarchicalModel<?> hierarchical) {
            body = hierarchical.getAnyDescendantWithName("body").orElse(null);
        }

        poseStack.pushPose();
        if (body != null) {
            // Follows the torso's pivot and rotation, so the bag moves with it.
            body.translateAndRotate(poseStack);
        }
        // Bottom of the torso, against the back; the bag is half a block wide and deep.
        poseStack.translate(0.0F, 0.75F, 0.125F);
        // The negative X and Y scales flip model space upright. Halving the scale gives half a
        // block.
        poseStack.scale(-0.5F, -0.5F, 0.5F);
        // After the -0.5 scale, this moves +0.25 blocks along X in the body's space.
        poseStack.translate(-0.5F, 0.0F, 0.0F);
        UreaBagRenderer.renderBagCube(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, height);
        poseStack.popPose();
    }
}
