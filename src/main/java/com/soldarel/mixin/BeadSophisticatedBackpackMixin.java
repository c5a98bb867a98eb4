/*
 * Draws bead decorations on backpacks rendered by the Sophisticated Backpacks mod, when that mod
 * is present. Two injections target two forms of its renderBackpack method, one of which takes an
 * extra backpack model argument. @Pseudo together with require = 0 lets a missing target be
 * skipped without an error. Both forms forward to one shared helper, which runs at the start of
 * the backpack draw.
 */
package com.soldarel.mixin;

import com.soldarel.client.pegboard.BeadDecorationRendering;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.client.render.BackpackLayerRenderer", remap = false)
public abstract class BeadSophisticatedBackpackMixin {

    /**
     * Matches the form without a backpack model parameter; the wearsArmor flag is not used here.
     */
    @Inject(method = "renderBackpack(Lnet/minecraft/client/model/EntityModel;Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/item/ItemStack;Z)V", at = @At("HEAD"), require = 0, remap = false)
    private static void soldarel$backpack(
            EntityModel<?> parent,
            LivingEntity entity,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            ItemStack stack,
            boolean wearsArmor,
            CallbackInfo callback) {
        soldarel$renderDecoration(parent, entity, pose, buffers, light, stack);
    }

    @Inject(method = "renderBackpack(Lnet/minecraft/client/model/EntityModel;Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/item/ItemStack;ZLnet/p3pp3rf1y/sophisticatedbackpacks/client/render/IBackpackModel;)V", at = @At("HEAD"), require = 0, remap = false)
    private static void soldarel$legacyBackpack(
            EntityModel<?> parent,
            LivingEntity entity,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            ItemStack stack,
            boolean wearsArmor,
            @Coerce Object backpackModel,
            CallbackInfo callback) {
        soldarel$renderDecoration(parent, entity, pose, buffers, light, stack);
    }

    @Unique
    private static void soldarel$renderDecoration(
            EntityModel<?> parent,
            LivingEntity entity,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            ItemStack stack
    ) {
        // Invisible wearers get no decoration, and only humanoid models pass, because worn takes a
        // HumanoidModel.
        if (entity.isInvisible() || !(parent instanceof HumanoidModel<?> model)) {
            return;
        }
        // The push and pop keep the scale and shift below from leaking into the backpack drawing
        // that follows.
        pose.pushPose();
        // Non-player babies are drawn at half size; the scale is applied first, so the 1.5
        // translate is in half-size units, which is 0.75 blocks.
        if (entity.isBaby() && !(entity instanceof Player)) {
            pose.scale(0.5F, 0.5F, 0.5F);
            pose.translate(0.0D, 1.5D, 0.0D);
        }
        BeadDecorationRendering.worn(stack, model, pose, buffers, light, entity, "backpack:sophisticated");
        pose.popPose();
    }
}
