/*
 * Swaps the stack a dropped item entity is drawn with for the one FreshBulbAppearance.display
 * picks for that entity.
 */
package com.soldarel.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.soldarel.client.FreshBulbAppearance;

import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Dropped rotten flesh in a fresh lamp's light looks like raw meat. */
@Mixin(ItemEntityRenderer.class)
public abstract class FreshBulbItemEntityMixin {
    /**
     * Only the value getItem returns inside render is replaced. The entity keeps its real stack,
     * so the change is visual only and does not touch what a pickup or any game logic sees.
     */
    @ModifyExpressionValue(method = "render(Lnet/minecraft/world/entity/item/ItemEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/item/ItemEntity;getItem()Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack soldarel$freshDroppedItem(ItemStack stack, @Local(argsOnly = true) ItemEntity entity) {
        return FreshBulbAppearance.display(entity, stack);
    }
}
