/*
 * Wraps the armor layer's per-piece render so helmets get the headless treatment. Only the head
 * slot enters an armor scope, with the armor's own HumanoidModel and partial tick; every other
 * slot renders exactly as vanilla.
 */
package com.soldarel.mixin;

import com.soldarel.client.outlawallay.OutlawAllayHeadlessClient;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(HumanoidArmorLayer.class)
public abstract class OutlawAllayHeadStretchArmorMixin {
    @WrapMethod(method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;"
            + "Lnet/minecraft/world/entity/LivingEntity;"
            + "Lnet/minecraft/world/entity/EquipmentSlot;ILnet/minecraft/client/model/HumanoidModel;"
            + "FFFFFF)V")
    private void soldarel$outlawHeadStretchArmor(PoseStack pose, MultiBufferSource buffers,
            LivingEntity entity, EquipmentSlot slot, int light, HumanoidModel<?> model,
            float limbSwing, float limbAmount, float partialTick, float age, float yaw, float pitch,
            Operation<Void> original) {
        // Chest, leg and foot pieces skip the scope entirely.
        if (slot != EquipmentSlot.HEAD) {
            original.call(pose, buffers, entity, slot, light, model, limbSwing, limbAmount,
                    partialTick, age, yaw, pitch);
            return;
        }
        // The scope is given the armor model rather than the body model, so part checks made while
        // the helmet draws refer to the helmet's parts.
        OutlawAllayHeadlessClient.enterArmor(entity, model, partialTick);
        try {
            original.call(pose, buffers, entity, slot, light, model, limbSwing, limbAmount,
                    partialTick, age, yaw, pitch);
        } finally {
            // Exit runs in finally so a failing helmet render cannot leave the armor scope open.
            OutlawAllayHeadlessClient.exit();
        }
    }
}
