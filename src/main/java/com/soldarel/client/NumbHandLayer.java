/*
 * A player render layer that redraws the main arm and its sleeve with the numb-hand texture from
 * NumbHandClientEffects. It runs only when the player is visible and NumbHandClientEffects reports
 * a numb hand. The layer reuses the parent model's parts, which the parent renderer has already
 * posed, so the overlay follows the arm.
 */
package com.soldarel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Third-person side of the numb hand: the dominant arm is drawn again with the flickering numb-hand
 * texture, as {@code PlayerRendererMixin} does for the first-person hand.
 */
public class NumbHandLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public NumbHandLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (player.isInvisible() || !NumbHandClientEffects.hasNumbHand(player)) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // The main arm decides the side, so a left-handed player gets the overlay on the left arm.
        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        ModelPart arm = right ? model.rightArm : model.leftArm;
        ModelPart sleeve = right ? model.rightSleeve : model.leftSleeve;
        // The translucent render type lets the texture's alpha blend over the arm drawn beneath
        // it. One buffer serves both parts.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucent(NumbHandClientEffects.handTexture()));
        // The visibility checks leave any part the parent renderer hid undrawn.
        if (arm.visible) {
            arm.render(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
        }
        if (sleeve.visible) {
            sleeve.render(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
        }
    }
}
