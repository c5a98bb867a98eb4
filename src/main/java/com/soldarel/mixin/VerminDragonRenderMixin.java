/*
 * Wraps the whole Ender Dragon render call and routes it through VerminRendering.dragon, together
 * with the model's head part. VerminRendering receives a callback that runs vanilla rendering with
 * a pose stack and buffer source of its choosing. The original draw happens only if
 * VerminRendering invokes that callback.
 */
package com.soldarel.mixin;

import com.soldarel.client.vermin.VerminRendering;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Priority 1100 is above the default, so this wrapper is applied after default-priority mixins on
 * the renderer.
 */
@Mixin(value = EnderDragonRenderer.class, priority = 1100)
public abstract class VerminDragonRenderMixin {
    /**
     * Shadow of the renderer's model, cast to VerminDragonModelAccess below to reach its head
     * part.
     */
    @Shadow @Final private EnderDragonRenderer.DragonModel model;

    @WrapMethod(method = "render(Lnet/minecraft/world/entity/boss/enderdragon/EnderDragon;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V")
    private void soldarel$verminDragon(EnderDragon dragon, float entityYaw, float partialTick, PoseStack pose,
                                          MultiBufferSource buffers, int packedLight, Operation<Void> original) {
        // The callback replaces only the pose stack and buffers. The dragon, yaw, partial tick and
        // packed light are passed through unchanged.
        VerminRendering.dragon(dragon, ((VerminDragonModelAccess) model).soldarel$verminHead(), partialTick,
                pose, buffers, packedLight,
                (filtered, filteredBuffers) -> original.call(dragon, entityYaw, partialTick, filtered,
                        filteredBuffers, packedLight));
    }
}
