/*
 * Sends each chat line the chat component draws through ForgettingChat, which paints the text
 * itself. The style found under a chat click is also passed through ForgettingChat before the
 * click is handled.
 */
package com.soldarel.mixin;

import com.soldarel.client.ForgettingChat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Chat lines of forgotten players are drawn blurred, and their fade marker is never inserted on click. */
@Mixin(ChatComponent.class)
public abstract class ForgettingChatMixin {
    @Redirect(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;III)I"))
    private int soldarel$drawForgottenLine(GuiGraphics graphics, Font font, FormattedCharSequence text, int x, int y, int color) {
        return ForgettingChat.draw(graphics, font, text, x, y, color);
    }

    /**
     * At RETURN the vanilla lookup has already run, and its result, which is null when nothing is
     * under the cursor, is always swapped for what interactionStyle gives back.
     */
    @Inject(method = "getClickedComponentStyleAt", at = @At("RETURN"), cancellable = true)
    private void soldarel$stripFadeMarker(double x, double y, CallbackInfoReturnable<Style> cir) {
        cir.setReturnValue(ForgettingChat.interactionStyle(cir.getReturnValue()));
    }
}
