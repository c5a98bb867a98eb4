/*
 * While a player's main hand swings a writable rocket pencil, this replaces how the item is drawn
 * in that hand. It moves the pose to the hand through the parent model, nudges it sideways by arm,
 * and passes the stack to its client extension's custom renderer. Vanilla rendering for that arm
 * is cancelled. Any other entity, arm or item, or an attack animation of zero or less, falls
 * through to vanilla.
 */
package com.soldarel.mixin;

import com.soldarel.content.pencil.RocketPencil;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class PencilThrustHandMixin<
        T extends LivingEntity,
        M extends EntityModel<T> & ArmedModel
        > extends RenderLayer<T, M> {
    protected PencilThrustHandMixin(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void soldarel$pencilGrip(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext display,
            HumanoidArm arm,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            CallbackInfo ci
    ) {
        // The attack animation is read at this frame's partial tick, so the grip switches on and
        // off in step with the interpolated swing.
        if (!(entity instanceof Player)
                || arm != entity.getMainArm()
                || entity.swingingArm != InteractionHand.MAIN_HAND
                || !RocketPencil.canWrite(stack)
                || entity.getAttackAnim(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)) <= 0.0F) {
            return;
        }

        // While thrusting, the pencil is drawn straight at the hand through its custom renderer,
        // replacing the vanilla held-item transform.
        pose.pushPose();
        ((ArmedModel) this.getParentModel()).translateToHand(arm, pose);
        // With the right arm the x offset is 0.065 minus 0.5, or -0.435; with the left it is
        // -0.565. The pose also moves about 0.03 on y and -0.5 on z.
        pose.translate(
                (arm == HumanoidArm.RIGHT ? 0.065 : -0.065) - 0.5,
                0.030000000000000027,
                -0.5
        );
        IClientItemExtensions.of(stack).getCustomRenderer().renderByItem(stack, display, pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        // Cancelling stops vanilla from drawing the item a second time with its usual held
        // transform.
        ci.cancel();
    }
}
