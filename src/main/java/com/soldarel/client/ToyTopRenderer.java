/*
 * Renders a spinning top entity as an enlarged ground-style item model, with up to two tool items
 * mounted on its sides. A single item stack held by the renderer is restyled before every draw
 * from the entity's skin and glint flags. The top and its tools share one pose, so spin and wobble
 * move them together, after which the base renderer draws its usual extras.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.ToyTopEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;

public class ToyTopRenderer extends EntityRenderer<ToyTopEntity> {
    /**
     * One stack shared by every top this renderer draws, so each render must both set and clear
     * its components.
     */
    private final ItemStack stack = new ItemStack(Soldarel.TOY_TOP.get());

    public ToyTopRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.18F;
    }

    @Override
    public void render(ToyTopEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (entity.isRedSkin()) {
            // Clearing the component in the else branch matters because a red top drawn earlier
            // would otherwise leave its model data on the shared stack for the next top.
            this.stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(905249));
        } else {
            this.stack.remove(DataComponents.CUSTOM_MODEL_DATA);
        }
        if (entity.isCopperMaxed()) {
            this.stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        } else {
            this.stack.remove(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        }
        poseStack.pushPose();
        // While wobble ticks remain, the tilt swings as a sine of the remaining ticks with an
        // amplitude of 8 degrees, easing between frames through partialTick; with none it is 0.
        float wobble = entity.getWobbleTicks() > 0 ? Mth.sin((entity.getWobbleTicks() - partialTick) * 1.4F) * 8.0F : 0.0F;
        // The lift comes before the rotations so the top spins and wobbles about a point 0.18
        // blocks above its position.
        poseStack.translate(0.0D, 0.18D, 0.0D);
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.getSpinAngle(partialTick)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(wobble));
        poseStack.scale(1.55F, 1.55F, 1.55F);
        Minecraft.getInstance().getItemRenderer().renderStatic(this.stack, ItemDisplayContext.GROUND, packedLight,
                OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
        // Both tools are drawn inside the top's pose so they inherit its spin, wobble and 1.55
        // scale.
        renderMountedTool(entity.getLeftTool(), -1, entity, poseStack, buffer, packedLight);
        renderMountedTool(entity.getRightTool(), 1, entity, poseStack, buffer, packedLight);
        poseStack.popPose();
        super.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    private void renderMountedTool(ItemStack tool, int side, ToyTopEntity entity, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        // An empty slot draws nothing.
        if (tool.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        // side is -1 for the left tool and 1 for the right, mirroring the 0.27 offset, the
        // 18-degree tilt and the 90-degree turn.
        poseStack.translate(side * 0.27D, 0.07D, 0.0D);
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * 18.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(side * 90.0F));
        poseStack.scale(0.72F, 0.72F, 0.72F);
        // The seed is offset by side * 31 so the two tools and the top itself are drawn with
        // different seeds.
        Minecraft.getInstance().getItemRenderer().renderStatic(tool, ItemDisplayContext.GROUND, packedLight,
                OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId() + side * 31);
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(ToyTopEntity entity) {
        // Returns the block atlas; the visible model comes from the item renderer.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
