/*
 * Attaches pencil drawing data to the read-only page accessor built from a book item, so the book
 * viewer can paint it. When fromItem returns, the drawing is read from the stack. If the drawing
 * reaches past the text, the page list is padded with empty pages. The drawing is then stored on
 * the accessor through the BookInk interface; any accessor built some other way keeps
 * PencilArt.EMPTY.
 */
package com.soldarel.mixin;

import com.soldarel.client.pencil.PencilDrawingClient;
import com.soldarel.content.pencil.PencilArt;

import java.util.ArrayList;

import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BookViewScreen.BookAccess.class)
public abstract class PencilBookAccessMixin implements PencilDrawingClient.BookInk {
	@Unique private PencilArt soldarel$ink = PencilArt.EMPTY;

	@Override public PencilArt soldarel$art() { return soldarel$ink; }
	@Override public void soldarel$art(PencilArt art) { soldarel$ink = art; }

	// Pad the book with empty pages up to the last drawn page and attach the drawing
	// to the access the viewer reads from.
	@Inject(method = "fromItem", at = @At("RETURN"), cancellable = true)
	private static void soldarel$includeInk(ItemStack book, CallbackInfoReturnable<BookViewScreen.BookAccess> cir) {
		BookViewScreen.BookAccess access = cir.getReturnValue();
		PencilArt art = PencilArt.book(book);
		if (access != null && !art.images().isEmpty()) {
			if (access.getPageCount() < art.pageCount()) {
				ArrayList<Component> pages = new ArrayList<>(access.pages());
				while (pages.size() < art.pageCount()) pages.add(Component.empty());
				// The padded accessor replaces the returned one. For example, 2 text pages and
				// art.pageCount() 4 give two empty components at the end, and the drawing below is
				// attached to this new accessor, not the discarded one.
				access = new BookViewScreen.BookAccess(pages);
				cir.setReturnValue(access);
			}
			((PencilDrawingClient.BookInk) (Object) access).soldarel$art(art);
		}
	}
}
