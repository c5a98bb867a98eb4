/*
 * Draws ring offer highlights on the trade screen after vanilla draws its scrollbar, using the
 * offer list and the screen's current scroll offset.
 */
package com.soldarel.mixin;

import com.soldarel.client.ringtoss.RingMerchantHighlight;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MerchantScreen.class)
public abstract class RingMerchantScreenMixin {
    /**
     * Shadow of the screen's scroll position, read on every render so the highlight code knows how
     * far the offer list is scrolled.
     */
    @Shadow int scrollOff;

    /**
     * Runs at the TAIL of renderScroller, so the highlight is drawn after the scroller and on top
     * of it.
     */
    @Inject(method = "renderScroller", at = @At("TAIL"))
    private void soldarel$highlightRingOffers(GuiGraphics graphics, int x, int y, MerchantOffers offers, CallbackInfo info) {
        RingMerchantHighlight.render(graphics, offers, scrollOff, x, y);
    }
}
