/*
 * Keeps uncraftable smithing results from being taken. The preview in output slot 3 is cleared
 * once vanilla fills it, and pickup is refused while the slot holds an item that can't be crafted.
 */
package com.soldarel.mixin;

import com.soldarel.ItemAvailability;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SmithingMenu.class, priority = 900)
public abstract class AvailabilitySmithingMixin {
    /**
     * 在原版计算输出之后过滤预览；结果不可合成时输出为空。
     */
    @Inject(method = "createResult()V", at = @At("TAIL"))
    private void soldarel$filterFinalPreview(CallbackInfo ci) {
        Slot output = ((SmithingMenu) (Object) this).getSlot(3);
        // Runs at TAIL, so it sees the final vanilla result and replaces it with EMPTY.
        if (!ItemAvailability.canCraft(output.getItem())) output.set(ItemStack.EMPTY);
    }

    /**
     * Reads slot 3 at pickup time, so the refusal holds whatever the slot contains then. Returning
     * false at HEAD skips the vanilla check.
     */
    @Inject(method = "mayPickup(Lnet/minecraft/world/entity/player/Player;Z)Z", at = @At("HEAD"),
            cancellable = true)
    private void soldarel$beforeSmithing(Player player, boolean hasItem,
            CallbackInfoReturnable<Boolean> cir) {
        ItemStack output = ((SmithingMenu) (Object) this).getSlot(3).getItem();
        if (!ItemAvailability.canCraft(output)) cir.setReturnValue(false);
    }
}
