/*
 * Draws the award certificate item attached to a living entity while that entity's award scene
 * says it is holding it. Rendering stops early unless four things hold: a scene exists, the entity
 * holds the certificate at this partial tick, the entity is visible, and the scene packet carries
 * a non-empty certificate. Humanoid models place the item between the two arm pivots, corrected
 * for arm rotation and body lean. Other models hang it in front of the chest using bounding-box
 * proportions. All transforms stay inside one push/pop pair, so later layers get the pose stack
 * back unchanged.
 */
package com.soldarel.client.awards;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;

public final class AwardCinemaLayer<T extends LivingEntity, M extends EntityModel<T>>
        extends RenderLayer<T, M> {
    public AwardCinemaLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        AwardCinema.SceneState scene = AwardCinema.scene(entity);
        // The null check comes first so that the scene's methods are only read on a real scene.
        if (scene == null || !scene.holdsCertificate(entity.getId(), partialTick)
                || entity.isInvisible() || scene.packet().certificate().isEmpty()) {
            return;
        }
        M model = getParentModel();
        poseStack.pushPose();
        // The try/finally makes popPose run even if item rendering throws, which keeps the parent
        // renderer's stack balanced.
        try {
            if (model instanceof HumanoidModel<?> human) {
                if (model.young) {
                    // 幼体模型高度约为成体一半。
                    poseStack.translate(0.0, 0.75, 0.0);
                    poseStack.scale(0.5F, 0.5F, 0.5F);
                }
                ModelPart right = human.rightArm;
                ModelPart left = human.leftArm;
                // The sum of the two pivots divided by 32 is their mean scaled by 1/16; for
                // example, x pivots of -5 and 5 give 0, centring the item between the arms.
                double avgX = (right.x + left.x) / 32.0;
                // 手部高度按手臂朝向补偿，摆姿时证书跟随双手。
                double avgY = (right.y + left.y) / 32.0
                        + (handY(right) + handY(left)) * 0.28125;
                // Each arm adds sin(xRot)·cos(yRot). Arms pitched forward (negative xRot) give a
                // negative sum, which pushes the item along -Z with the hands.
                double avgZ = (right.z + left.z) / 32.0
                        + (Math.sin(right.xRot) * Math.cos(right.yRot)
                        + Math.sin(left.xRot) * Math.cos(left.yRot)) * 0.28125;
                poseStack.translate(avgX, avgY - 0.06, avgZ - 0.05);
                // 跟随身体前倾（鞠躬）旋转。
                poseStack.mulPose(Axis.XP.rotation(human.body.xRot));
                poseStack.scale(0.8F, 0.8F, 0.8F);
            } else {
                // 非人形实体按碰撞箱比例近似挂在前胸。
                double scale = Math.max(0.01, entity.getScale());
                double forward = -0.28 - entity.getBbWidth() * 0.5 / scale;
                // Example: a box 0.9 wide and 1.4 tall at scale 1 gives forward = -0.28 - 0.45 =
                // -0.73 and height = 1.501 - 0.91 = 0.591.
                double height = 1.501 - entity.getBbHeight() * 0.65 / scale;
                poseStack.translate(0.0, height, forward);
                // 按实体宽度缩放，并限制在固定范围内。
                float size = Mth.clamp((float) (entity.getBbWidth() / scale), 0.45F, 0.85F);
                poseStack.scale(size, size, size);
            }
            // 绕 Z 轴翻转 180 度。
            poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
            // The entity id is passed as the render seed, so the same entity always draws the item
            // the same way.
            Minecraft.getInstance().getItemRenderer().renderStatic(entity,
                    scene.packet().certificate(), ItemDisplayContext.FIXED, false,
                    poseStack, buffer, entity.level(), packedLight,
                    OverlayTexture.NO_OVERLAY, entity.getId());
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * This returns 1 for a hanging arm and 0 for an arm pitched to -π/2 when yRot and zRot are
     * zero, giving the vertical share of the arm's length.
     */
    private static double handY(ModelPart part) {
        return Math.cos(part.xRot) * Math.cos(part.zRot)
                + Math.sin(part.xRot) * Math.sin(part.yRot) * Math.sin(part.zRot);
    }
}
