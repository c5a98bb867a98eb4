/*
 * Replaces the first-person hands and held items with both bare arms holding out an award
 * certificate, but only while the local player is the giver in an offering scene. As the scene
 * ages, the arms and sheet rise from 0.35 below their resting place. All drawing goes through
 * ForgettingClient.fading so the player's fade applies, and vanilla hand rendering is then
 * cancelled.
 */
package com.soldarel.mixin;

import com.soldarel.client.ForgettingClient;
import com.soldarel.client.awards.AwardCinema;
import com.soldarel.client.awards.AwardDrawing;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class AwardFirstPersonMixin {
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void soldarel$offerBothHands(float partialTick, PoseStack pose,
            MultiBufferSource.BufferSource buffers, LocalPlayer player,
            int light, CallbackInfo ci) {
        var minecraft = Minecraft.getInstance();
        // This runs only for the local player, in first-person view, during an offering; in any
        // other case vanilla rendering is used.
        if (player != minecraft.player || !minecraft.options.getCameraType().isFirstPerson()
                || !AwardCinema.offering()) return;
        var scene = AwardCinema.scene(player);
        // The scene must also name this player as the giver, so a receiving player still sees
        // normal hands.
        if (scene == null || scene.packet().giver() != player.getId()) return;
        MultiBufferSource source = ForgettingClient.fading(buffers, player);
        // The scene age divided by 6 is eased into raise. The whole group is lowered by 0.35 times
        // (1 - raise), so no offset remains once raise reaches 1.
        float raise = AwardCinema.smooth(scene.age(partialTick) / 6.0F);
        pose.pushPose();
        try {
            pose.translate(0.0D, -(1.0F - raise) * 0.35D, 0.0D);
            // Arms are skipped when the player is invisible or fully faded, but the certificate is
            // still drawn.
            if (!player.isInvisible() && ForgettingClient.alpha(player) > 0.0F) {
                soldarel$awardArm(pose, source, light, player, HumanoidArm.RIGHT);
                soldarel$awardArm(pose, source, light, player, HumanoidArm.LEFT);
            }
            pose.translate(0.0D, -0.22D, -1.02D);
            pose.mulPose(Axis.XP.rotationDegrees(-8.0F));
            // 0.0036458333 is 0.7/192, so 192 drawing units span 0.7 blocks, and the negative Y
            // makes drawing coordinates grow downward. The next translate puts drawing point (96,
            // 64) at the pose origin.
            pose.scale(0.0036458333F, -0.0036458333F, 0.0036458333F);
            pose.translate(-96.0F, -64.0F, 0.0F);
            AwardDrawing.drawBack(pose, source, light);
            AwardDrawing.drawWorld(pose, source, scene.packet().certificate(), light);
        } finally {
            pose.popPose();
        }
        // The buffered geometry is flushed here because the cancelled vanilla method no longer
        // does its own flush.
        buffers.endBatch();
        ci.cancel();
    }

    @Unique
    private static void soldarel$awardArm(PoseStack pose, MultiBufferSource buffers,
            int light, LocalPlayer player, HumanoidArm arm) {
        EntityRenderer<? super LocalPlayer> renderer = Minecraft.getInstance()
                .getEntityRenderDispatcher().getRenderer(player);
        if (!(renderer instanceof PlayerRenderer skin)) return;
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        // For the right arm the vector is (-0.26, 0.27, -0.64), and it is mirrored for the left.
        // rotationTo turns the arm's +Y axis onto it, so each arm points forward, slightly up and
        // in toward the middle.
        Vector3f direction = new Vector3f(-side * 0.26F, 0.27F, -0.64F).normalize();
        pose.pushPose();
        try {
            pose.translate(side * 0.36F, -0.43F, -0.95F);
            pose.mulPose(new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), direction));
            // Slim skins use a narrower sideways offset, 0.34375 instead of 0.375.
            pose.translate(side * (slim ? 0.34375F : 0.375F), -0.7F, 0.0F);
            if (arm == HumanoidArm.RIGHT) skin.renderRightHand(pose, buffers, light, player);
            else skin.renderLeftHand(pose, buffers, light, player);
        } finally {
            pose.popPose();
        }
    }
}
