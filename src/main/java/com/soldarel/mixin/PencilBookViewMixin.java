/*
 * Paints pencil drawings in the read-only book viewer. After the vanilla render, it reads the
 * PencilArt that PencilBookAccessMixin attached to the viewer's BookAccess. It then paints the
 * current page's drawing over the page.
 */
package com.soldarel.mixin;

import com.soldarel.client.pencil.PencilDrawingClient;
import com.soldarel.content.pencil.DrawingSurface;
import com.soldarel.content.pencil.PencilArt;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BookViewScreen.class)
public abstract class PencilBookViewMixin extends Screen {
	@Shadow private BookViewScreen.BookAccess bookAccess;
	@Shadow private int currentPage;

	protected PencilBookViewMixin(Component title) { super(title); }

	// Paint the pencil drawing of the current page over the book.
	@Inject(method = "render", at = @At("TAIL"))
	private void soldarel$paintBook(GuiGraphics g, int x, int y, float partial, CallbackInfo ci) {
		// The cast goes through Object because BookAccess only implements BookInk once the mixin
		// is applied; an accessor without a drawing returns PencilArt.EMPTY.
		PencilArt art = ((PencilDrawingClient.BookInk) (Object) bookAccess).soldarel$art();
		PencilDrawingClient.paintPage(g, this.width, art.page(currentPage, DrawingSurface.BOOK));
	}
}
