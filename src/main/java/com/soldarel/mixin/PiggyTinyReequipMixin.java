/*
 * Hooks NeoForge's re-equip check for main-hand swaps (slot -1 or the main-hand slot) where either
 * stack carries TINY. It compares copies of both stacks with TINY removed and answers false when
 * they match. Every other case falls through to the normal decision.
 */
package com.soldarel.mixin;

import com.soldarel.content.piggyfurnace.PiggyFurnaceContent;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ClientHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Stacks that differ only in the TINY component don't replay the re-equip animation.
@Mixin(value = ClientHooks.class, remap = false)
public abstract class PiggyTinyReequipMixin {
    @Shadow private static int slotMainHand;

    @Inject(method = "shouldCauseReequipAnimation", at = @At("HEAD"), cancellable = true)
    private static void soldarel$continuousGrowth(ItemStack from, ItemStack to, int slot, CallbackInfoReturnable<Boolean> cir) {
        // Untagged swaps and other hands decide exactly as before.
        if (from.isEmpty() || to.isEmpty() || slot != -1 && slot != slotMainHand) return;

        DataComponentType<Long> tiny = PiggyFurnaceContent.TINY.get();
        // When neither stack has TINY, the normal check decides.
        if (!from.has(tiny) && !to.has(tiny)) return;

        // Copies are used so removing the component does not alter the stacks actually held.
        ItemStack fromCopy = from.copy();
        ItemStack toCopy = to.copy();
        fromCopy.remove(tiny);
        toCopy.remove(tiny);
        // Only a match forces false; stacks that still differ fall through instead of forcing
        // true.
        if (ItemStack.isSameItemSameComponents(fromCopy, toCopy)) cir.setReturnValue(false);
    }
}
