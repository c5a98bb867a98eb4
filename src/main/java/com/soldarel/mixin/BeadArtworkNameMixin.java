/*
 * Post-processes every ItemStack hover name. For pegboard artwork, the returned name has italic
 * explicitly turned off, and other stacks keep the vanilla name.
 */
package com.soldarel.mixin;

import com.soldarel.content.pegboard.PegboardContent;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class BeadArtworkNameMixin {
    /**
     * 拼豆作品的名称以非斜体显示。
     */
    @Inject(method = "getHoverName", at = @At("RETURN"), cancellable = true)
    private void soldarel$uprightArtwork(CallbackInfoReturnable<Component> cir) {
        ItemStack stack = (ItemStack) (Object) this;
        if (stack.is(PegboardContent.ARTWORK.get())) {
            // Copies the component before restyling, so the component vanilla returned is not
            // restyled in place.
            cir.setReturnValue(cir.getReturnValue().copy().withStyle(style -> style.withItalic(false)));
        }
    }
}
