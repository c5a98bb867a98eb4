/*
 * Draws a flip-flop model on an entity's feet when its feet slot holds the flip-flop item and its
 * parent model is humanoid. The legs of the parent model are copied each frame so the sandals
 * follow them. The texture is picked by the item's variant.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.FlipFlopItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class FlipFlopFeetLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation BLUE_TEXTURE = Soldarel.id("textures/entity/flip_flop_model_texture.png");
    private static final ResourceLocation GREEN_TEXTURE = Soldarel.id("textures/entity/flip_flop2_model_texture.png");

    /**
     * Built from the model part passed to the constructor.
     */
    private final FlipFlopFeetModel<T> model;

    public FlipFlopFeetLayer(RenderLayerParent<T, M> renderer, ModelPart root) {
        super(renderer);
        this.model = new FlipFlopFeetModel<>(root);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = entity.getItemBySlot(EquipmentSlot.FEET);
        // Returns early for other items or non-humanoid models, since the leg pose can only be
        // copied from a HumanoidModel.
        if (!stack.is((Item) Soldarel.FLIP_FLOP.get())
                || !((Object) getParentModel() instanceof HumanoidModel<?> humanoidModel)) {
            return;
        }

        // Must come before rendering so this frame's leg pose is used.
        model.copyLegPose(humanoidModel);
        VertexConsumer vertexConsumer = buffer.getBuffer(model.renderType(textureFor(stack)));
        // Drawn with no hurt overlay and an all-ones colour, i.e. untinted and opaque.
        model.renderToBuffer(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }

    private static ResourceLocation textureFor(ItemStack stack) {
        // Variant 1 uses the green texture; any other value falls back to blue.
        return FlipFlopItem.getVariant(stack) == 1 ? GREEN_TEXTURE : BLUE_TEXTURE;
    }
}
