/*
 * Changes first-person hand rendering for a player whose main-side arm is flagged by
 * NumbHandClientEffects.hasNumbHand. One injection shakes the pose before the arm is drawn, and
 * the other swaps the texture for NumbHandClientEffects.handTexture(). Both use the same
 * dominant-arm test, so the shake and the texture land on the same arm and the other arm draws
 * normally.
 */
package com.soldarel.mixin;

import com.soldarel.client.NumbHandClientEffects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererMixin {
    @Inject(method = "renderHand", at = @At("HEAD"))
    private void soldarel$shakeNumbFirstPersonHand(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player, ModelPart arm, ModelPart sleeve, CallbackInfo ci) {
        PlayerModel<AbstractClientPlayer> model = ((PlayerRenderer) (Object) this).getModel();
        // The arm counts as dominant when it is the model part on the player's main-arm side; for
        // example, a left-handed player matches only model.leftArm.
        boolean dominantArm = player.getMainArm() == HumanoidArm.RIGHT ? arm == model.rightArm : arm == model.leftArm;
        if (!dominantArm || !NumbHandClientEffects.hasNumbHand(player)) {
            return;
        }
        // The sine keeps the offset within ±0.012 units, giving at most about 1.3 degrees of roll
        // and a vertical shift 0.55 times the horizontal one.
        float shake = Mth.sin(player.tickCount * 2.7F) * 0.012F;
        poseStack.translate(shake, shake * 0.55F, 0.0F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(shake * 110.0F));
    }

    /**
     * Replaces the first ResourceLocation local stored in renderHand, for the dominant numb arm
     * only; every other case returns the stored value unchanged.
     */
    @ModifyVariable(method = "renderHand", at = @At("STORE"), ordinal = 0)
    private ResourceLocation soldarel$replaceNumbFirstPersonHandTexture(ResourceLocation original, PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player, ModelPart arm, ModelPart sleeve) {
        PlayerModel<AbstractClientPlayer> model = ((PlayerRenderer) (Object) this).getModel();
        boolean dominantArm = player.getMainArm() == HumanoidArm.RIGHT ? arm == model.rightArm : arm == model.leftArm;
        return dominantArm && NumbHandClientEffects.hasNumbHand(player) ? NumbHandClientEffects.handTexture() : original;
    }
}
