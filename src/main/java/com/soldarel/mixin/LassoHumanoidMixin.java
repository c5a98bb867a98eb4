/*
 * Checks each stack that ItemInHandLayer draws in an arm. Lasso stacks are drawn by
 * LassoThirdPerson with the entity, arm, parent model and current partial tick, and vanilla arm
 * rendering is cancelled. Other stacks render normally. The class extends RenderLayer only so that
 * getParentModel can be called.
 */
package com.soldarel.mixin;

import com.soldarel.client.lasso.LassoClientAnimation;
import com.soldarel.client.lasso.LassoThirdPerson;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Renders a held lasso through the third-person lasso renderer instead of the vanilla
/// held-item path.
@Mixin(ItemInHandLayer.class)
public abstract class LassoHumanoidMixin<T extends LivingEntity, M extends EntityModel<T> & ArmedModel>
        extends RenderLayer<T, M> {
    /**
     * Needed only to satisfy the RenderLayer superclass; the mixin's constructor is not applied to
     * the target.
     */
    protected LassoHumanoidMixin(RenderLayerParent<T, M> parent) { super(parent); }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void soldarel$lassoHand(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
                                       HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer,
                                       int packedLight, CallbackInfo ci) {
        if (!LassoClientAnimation.isLasso(stack)) return;
        // The partial tick comes from the client timer, because renderArmWithItem does not receive
        // one.
        LassoThirdPerson.render(entity, stack, arm, getParentModel(), poseStack, buffer, packedLight,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        // Cancelled only for lassos, so the vanilla item is not drawn on top of the lasso model.
        ci.cancel();
    }
}
