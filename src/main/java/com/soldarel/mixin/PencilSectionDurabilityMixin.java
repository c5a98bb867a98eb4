/*
 * Overrides ItemStack.isDamageableItem for stacks that RocketPencil.colorOf recognises as pencils.
 */
package com.soldarel.mixin;

import com.soldarel.content.pencil.RocketPencil;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// A single sectioned pencil counts as damageable unless it is unbreakable.
@Mixin(ItemStack.class)
public abstract class PencilSectionDurabilityMixin {
	@Inject(method = "isDamageableItem", at = @At("HEAD"), cancellable = true)
	private void soldarel$sectionMending(CallbackInfoReturnable<Boolean> cir) {
		// The cast goes through Object because the compiler does not see the mixin class as an
		// ItemStack.
		ItemStack stack = (ItemStack)(Object)this;
		// A negative colour means the stack is not a pencil. Such stacks, and stacks of two or
		// more pencils, keep the vanilla answer.
		if (RocketPencil.colorOf(stack) >= 0 && stack.getCount() == 1) {
			cir.setReturnValue(!stack.has(DataComponents.UNBREAKABLE));
		}
	}
}
