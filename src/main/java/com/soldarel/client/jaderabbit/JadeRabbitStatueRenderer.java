/*
 * Draws the statue block entity with the rabbit model at 0.7 scale, turned to the block's FACING
 * direction. It also plays a 12-tick hop after the block entity records a jump start time. A jump
 * start of Long.MIN_VALUE, or no level, means the statue is idle.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.content.jaderabbit.JadeRabbitStatueBlock;
import com.soldarel.content.jaderabbit.JadeRabbitStatueBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;

public final class JadeRabbitStatueRenderer implements BlockEntityRenderer<JadeRabbitStatueBlockEntity> {
    private final JadeRabbitModel model;

    public JadeRabbitStatueRenderer(BlockEntityRendererProvider.Context context) {
        model = new JadeRabbitModel(context.bakeLayer(JadeRabbitModel.LAYER_LOCATION));
    }

    @Override
    public void render(JadeRabbitStatueBlockEntity statue, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // animAge is ticks since the jump began, or -1 when idle; for example, game time 105,
        // start 100 and partial tick 0.5 give 5.5.
        double animAge = statue.getLevel() != null && statue.jumpStart() != Long.MIN_VALUE
                ? (double) (statue.getLevel().getGameTime() - statue.jumpStart()) + partialTick
                : -1.0D;
        // The hop runs only while animAge is within [0, 12), and the bob peaks at 0.55 blocks at
        // age 6.
        boolean jumping = animAge >= 0.0D && animAge < 12.0D;
        // Half-sine hop over the 12-tick jump.
        float bob = jumping
                ? (float) (0.55D * Math.sin(Math.PI * animAge / 12.0D))
                : 0.0F;
        // The model gets -1 when idle; otherwise it gets the fractional jump age.
        model.setupStatue(jumping ? (float) animAge : -1.0F);

        poseStack.pushPose();
        poseStack.translate(0.5D, bob, 0.5D);
        // Subtracting the facing's yaw from 180 turns the model to match the block's FACING
        // property.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F
                - statue.getBlockState().getValue(JadeRabbitStatueBlock.FACING).toYRot()));
        // Flip into entity model space at 0.7 scale.
        poseStack.scale(-0.7F, -0.7F, 0.7F);
        // This is the same 1.501 offset the entity renderer uses, so the model's feet land on the
        // block's floor.
        poseStack.translate(0.0D, -1.501D, 0.0D);
        model.renderToBuffer(poseStack,
                buffer.getBuffer(RenderType.entityCutoutNoCull(JadeRabbitRenderer.TEXTURE)),
                packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();
    }
}
