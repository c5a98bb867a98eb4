/*
 * Gives the bead chat preview the first chance to handle any clicked text style on any screen.
 */
package com.soldarel.mixin;

import com.soldarel.client.pegboard.BeadChatPreviewScreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
public abstract class BeadChatPreviewMixin {
    /**
     * 点击的文本组件能打开拼豆预览时，由预览界面处理该点击。
     */
    @Inject(method = "handleComponentClicked", at = @At("HEAD"), cancellable = true)
    private void soldarel$preview(Style style, CallbackInfoReturnable<Boolean> cir) {
        // A true result from open marks the click handled and skips vanilla click handling, while
        // false leaves the click to vanilla.
        if (BeadChatPreviewScreen.open((Screen) (Object) this, style)) cir.setReturnValue(true);
    }
}
