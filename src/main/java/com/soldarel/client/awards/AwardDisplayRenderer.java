/*
 * Renders a placed award display entity as a flat certificate. After the default entity rendering,
 * it returns with nothing more when the entity holds no item. Otherwise it orients the pose from
 * pitch, yaw and a rotation step, then scales and offsets the canvas. It draws the back and then
 * the item's face, all inside one push/pop pair.
 */
package com.soldarel.client.awards;

import com.soldarel.content.awards.AwardDisplayEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public final class AwardDisplayRenderer extends EntityRenderer<AwardDisplayEntity> {
    public AwardDisplayRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(AwardDisplayEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        if (entity.getItem().isEmpty()) {
            return;
        }
        poseStack.pushPose();
        orient(poseStack, entity.getXRot(), entity.getYRot(), entity.getRotation());
        // 略微抬离表面，缩放画布并以中心对齐实体。
        poseStack.translate(0, 0, 0.004D);
        // The negative Y scale flips the vertical axis, so canvas y grows downward.
        poseStack.scale(0.0045572915F, -0.0045572915F, 0.0045572915F);
        poseStack.translate(-96F, -64F, 0F);
        AwardDrawing.drawBack(poseStack, buffer, packedLight);
        AwardDrawing.drawWorld(poseStack, buffer, entity.getItem(), packedLight);
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(AwardDisplayEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    /**
     * Applies pitch, then negated yaw, then the rotation in 45-degree steps; for example, rotation
     * 2 gives -90 degrees about Z.
     */
    public static void orient(PoseStack poseStack, float pitch, float yaw, int rotation) {
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-rotation * 45F));
    }
}
