/*
 * Lets the bead chat font answer a font-set lookup first. A non-null set for the id is used, and
 * null falls through to the vanilla lookup.
 */
package com.soldarel.mixin;

import com.soldarel.client.pegboard.BeadChatFont;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Font.class)
public abstract class BeadChatFontMixin {
    /**
     * 拼豆聊天字体的 id 使用自己的字体集，其余交给原版。
     */
    @Inject(method = "getFontSet", at = @At("HEAD"), cancellable = true)
    private void soldarel$chatGlyph(ResourceLocation id, CallbackInfoReturnable<FontSet> ci) {
        FontSet bead = BeadChatFont.font(id);
        // Setting the return value at HEAD skips the vanilla lookup for that id.
        if (bead != null) ci.setReturnValue(bead);
    }
}
