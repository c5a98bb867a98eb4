/*
 * Wraps the ender dragon's render in a dragon scope for OutlawAllayHeadlessClient. It passes the
 * dragon, its model's head part and the partial tick before the vanilla render runs, and exits the
 * scope afterwards.
 */
package com.soldarel.mixin;

import com.soldarel.client.outlawallay.OutlawAllayHeadlessClient;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(EnderDragonRenderer.class)
public abstract class OutlawAllayHeadStretchDragonRenderMixin {
    @Shadow
    @Final
    private EnderDragonRenderer.DragonModel model;

    @WrapMethod(method = "render(Lnet/minecraft/world/entity/boss/enderdragon/EnderDragon;"
            + "FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V")
    private void soldarel$outlawHeadStretchScope(EnderDragon dragon, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light, Operation<Void> original) {
        // The head field is private on the model, so it is read through
        // OutlawAllayHeadStretchDragonModelAccess.
        OutlawAllayHeadlessClient.enterDragon(dragon,
                ((OutlawAllayHeadStretchDragonModelAccess) model).soldarel$outlawHeadStretchHead(),
                partialTick);
        try {
            original.call(dragon, yaw, partialTick, pose, buffers, light);
        } finally {
            // Exiting in finally clears the dragon scope even if rendering throws.
            OutlawAllayHeadlessClient.exit();
        }
    }
}
