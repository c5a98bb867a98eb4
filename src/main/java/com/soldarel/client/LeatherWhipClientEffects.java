/*
 * Replaces the first-person main-hand rendering of a whip-like item during an attack with a thrust
 * animation. The attack tick count stored on the stack drives a 0-to-1 progress, shaped by a sine
 * so the item pushes forward and then returns. The pose is mirrored for a left main arm, and the
 * event is cancelled so the normal hand render does not also draw the item.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.LeatherWhipItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.neoforge.client.event.RenderHandEvent;

public final class LeatherWhipClientEffects {

    private LeatherWhipClientEffects() {
    }

    public static void renderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        Integer attackTicks = event.getItemStack().get(Soldarel.WHIP_ATTACK_TICKS.get());
        if (attackTicks == null || minecraft.player == null
                || event.getHand() != InteractionHand.MAIN_HAND
                || !LeatherWhipItem.isWhipLike(event.getItemStack())) {
            return;
        }

        // With attackTicks 3 and partial tick 0.5, progress = 1 - 2.5 / 5 = 0.5, so thrust =
        // sin(π/2) = 1, the furthest point; progress 0 or 1 gives thrust 0.
        float progress = 1.0F - (attackTicks - event.getPartialTick()) / 5.0F;
        progress = Mth.clamp(progress, 0.0F, 1.0F);
        float thrust = Mth.sin(progress * Mth.PI);
        boolean rightHand = minecraft.player.getMainArm() == HumanoidArm.RIGHT;
        // side mirrors the X offset and the Y and Z rotations for a left main arm.
        int side = rightHand ? 1 : -1;

        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.translate(
                side * (0.42F + thrust * 0.12F),
                -0.28F + thrust * 0.05F,
                -0.78F - thrust * 0.42F);
        poseStack.mulPose(Axis.YP.rotationDegrees(side * (-42.0F + thrust * 18.0F)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * (18.0F - thrust * 24.0F)));
        poseStack.mulPose(Axis.XP.rotationDegrees(-8.0F - thrust * 16.0F));
        poseStack.scale(0.92F, 0.92F, 0.92F);
        ItemRenderer itemRenderer = minecraft.getItemRenderer();
        // The boolean argument is true for left-handed rendering, matching the chosen display
        // context.
        itemRenderer.renderStatic(
                minecraft.player,
                event.getItemStack(),
                rightHand ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !rightHand,
                poseStack,
                event.getMultiBufferSource(),
                minecraft.level,
                event.getPackedLight(),
                OverlayTexture.NO_OVERLAY,
                minecraft.player.getId());
        poseStack.popPose();
        event.setCanceled(true);
    }
}
