/*
 * Adds a worn binoculars helmet to the renderer it is attached to. Each frame it checks the head
 * slot and visibility, then finds the parent model's head part through HangerHeadLayer.head. It
 * moves the pose stack onto that part and draws one of two models, picked by
 * BinocularsHelmetItem.isOpen. Both models are baked once in the constructor and share one
 * texture, and the push and pop around the draw hand the stack back unchanged.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.BinocularsHelmetItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a worn binoculars helmet on the head, lenses up or down as the helmet is open.
 * Its armor material has no layers, so this layer is the only thing that shows it,
 * on players, humanoids and tamed wolves alike.
 */
public class BinocularsHelmetLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation TEXTURE = Soldarel.id("textures/entity/binoculars_helmet.png");

    private final BinocularsHelmetOpenModel openModel;
    private final BinocularsHelmetClosedModel closedModel;

    public BinocularsHelmetLayer(RenderLayerParent<T, M> renderer, EntityModelSet modelSet) {
        super(renderer);
        this.openModel = new BinocularsHelmetOpenModel(modelSet.bakeLayer(BinocularsHelmetOpenModel.LAYER_LOCATION));
        this.closedModel = new BinocularsHelmetClosedModel(modelSet.bakeLayer(BinocularsHelmetClosedModel.LAYER_LOCATION));
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack helmet = entity.getItemBySlot(EquipmentSlot.HEAD);
        if (!helmet.is(Soldarel.BINOCULARS_HELMET.get()) || entity.isInvisible()) {
            return;
        }
        ModelPart head = HangerHeadLayer.head(getParentModel());
        boolean humanoidHead = getParentModel() instanceof HeadedModel;
        // Nothing is drawn when no head part comes back or when the parent has hidden the head.
        if (head == null || !head.visible) {
            return;
        }

        poseStack.pushPose();
        // Only humanoid babies are shrunk to three quarters. The scale comes first, so the
        // one-unit shift is scaled to 0.75 as well. Baby animals get the animal adjustment below
        // instead.
        if (entity.isBaby() && humanoidHead) {
            poseStack.scale(0.75F, 0.75F, 0.75F);
            poseStack.translate(0.0F, 1.0F, 0.0F);
        }
        head.translateAndRotate(poseStack);
        if (!humanoidHead) {
            // Animal heads are smaller and pivot near their middle: shrink the helmet and lower it onto them.
            poseStack.translate(0.0F, 4.0F / 16.0F, -1.0F / 16.0F);
            // Translating before scaling keeps the offset at four full pixels down and one
            // forward. The 0.8 scale then shrinks the helmet about that point.
            poseStack.scale(0.8F, 0.8F, 0.8F);
        }
        Model model = BinocularsHelmetItem.isOpen(helmet) ? openModel : closedModel;
        // Opaque white colour and no overlay draw the texture as it is, with no tint and no hurt
        // flash.
        model.renderToBuffer(poseStack, buffer.getBuffer(model.renderType(TEXTURE)), packedLight,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();
    }
}
