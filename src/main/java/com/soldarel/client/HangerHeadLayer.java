/*
 * Draws a hanger on the head of any visible living entity that HangerHeadManager reports as
 * wearing one. The hanger is the head-slot item, drawn with the standalone hanger_onlyinhead baked
 * model rather than the item's own model. The layer finds the head part with head(), moves the
 * pose stack to that part's pivot and rotation, then lifts, turns and flips the pose into item
 * space. All transforms sit between one push and pop, so later layers see the stack unchanged.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.HangerHeadManager;
import com.soldarel.mixin.QuadrupedModelAccessor;
import com.soldarel.mixin.WolfModelAccessor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Draws a hanger that hooked onto a head with the dedicated {@code item/hanger_onlyinhead} model,
 * on any living entity that has a head part.
 */
public class HangerHeadLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /**
     * The model manager looks up this baked model again on every frame.
     */
    private static final ModelResourceLocation HEAD_MODEL =
            ModelResourceLocation.standalone(Soldarel.id("item/hanger_onlyinhead"));

    public HangerHeadLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    /** The head part of a humanoid, wolf, quadruped or hierarchical model, or null when it has none. */
    static ModelPart head(EntityModel<?> model) {
        // The order of the checks matters: headed models give their head directly, and the wolf
        // and quadruped models reach theirs through accessor interfaces. Hierarchical models are
        // searched for any part named "head".
        if (model instanceof HeadedModel headed) {
            return headed.getHead();
        } else if (model instanceof WolfModelAccessor wolf) {
            return wolf.soldarel$getHead();
        } else if (model instanceof QuadrupedModelAccessor quadruped) {
            return quadruped.soldarel$getHead();
        } else if (model instanceof HierarchicalModel<?> hierarchical) {
            return hierarchical.getAnyDescendantWithName("head").orElse(null);
        }
        // A model that fits none of the cases gets null, and render then draws nothing.
        return null;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.isInvisible() || !HangerHeadManager.isWearingHanger(entity)) {
            return;
        }
        ModelPart head = head(getParentModel());
        if (head == null || !head.visible) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        BakedModel model = minecraft.getModelManager().getModel(HEAD_MODEL);

        poseStack.pushPose();
        // For a baby with a headed model, the head is shrunk to three quarters and shifted one
        // unit along y before the head pose is applied. Other model types get no baby adjustment.
        if (entity.isBaby() && getParentModel() instanceof HeadedModel) {
            poseStack.scale(0.75F, 0.75F, 0.75F);
            poseStack.translate(0.0F, 1.0F, 0.0F);
        }
        head.translateAndRotate(poseStack);
        // From the head pivot up onto the crown, turned the way the face looks.
        poseStack.translate(0.0F, -0.25F, 0.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        // The negative y and z scale turns the model space, where y points down, back into item
        // space. Together with the 180-degree turn it makes the hanger face the same way as the
        // face, at 0.625 of its size.
        poseStack.scale(0.625F, -0.625F, -0.625F);
        // The entity's head-slot stack is passed so that the item renders with its own data, but
        // the given baked model replaces the stack's usual model.
        minecraft.getItemRenderer().render(entity.getItemBySlot(EquipmentSlot.HEAD), ItemDisplayContext.HEAD, false,
                poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, model);
        poseStack.popPose();
    }
}
