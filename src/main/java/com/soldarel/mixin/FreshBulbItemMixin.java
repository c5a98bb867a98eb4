/*
 * Replaces the stack argument of the entity-aware renderStatic overload with the stack
 * FreshBulbAppearance.display picks for the living entity being drawn.
 */
package com.soldarel.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.soldarel.client.FreshBulbAppearance;

import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Rotten flesh held in a fresh lamp's light looks like raw meat. */
@Mixin(ItemRenderer.class)
public abstract class FreshBulbItemMixin {
    @ModifyVariable(method = "renderStatic(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V",
            at = @At("HEAD"), argsOnly = true)
    private ItemStack soldarel$freshHeldItem(ItemStack stack, @Local(argsOnly = true) LivingEntity entity) {
        // The entity argument can be null when no holder is given; the stack then passes through
        // unchanged, because display is only ever called with a real entity.
        return entity == null ? stack : FreshBulbAppearance.display(entity, stack);
    }
}
