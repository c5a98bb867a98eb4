/*
 * Adds a pencil drawing mode to the writable book editor. A session starts only when
 * soldarel$openBookDrawing gets an Open payload: it snapshots the text, starts an empty per-page
 * draft map and a canvas for the current page, and adds a text/pencil toggle and an eraser. Page
 * turns, detected in updateButtonVisibility, store the canvas image as a draft when it differs
 * from the saved drawing, then load the next page's image. Saving sends the drafts and a Finish
 * with the session token; closing without saving sends Finish false. Padding in init and after
 * eraseEmptyTrailingPages keeps drawn pages that have no text.
 */
package com.soldarel.mixin;

import com.soldarel.client.pencil.PencilDrawingClient;
import com.soldarel.client.pencil.SignDrawingCanvas;
import com.soldarel.content.pencil.DrawingSurface;
import com.soldarel.content.pencil.PencilArt;
import com.soldarel.content.pencil.SignDrawing;
import com.soldarel.network.PencilDrawingPayloads;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BookEditScreen.class)
public abstract class PencilBookEditMixin extends Screen implements PencilDrawingClient.BookEditor {
	@Shadow @Final private ItemStack book;
	@Shadow @Final private List<String> pages;
	@Shadow private int currentPage;
	@Shadow private boolean isSigning;

	@Unique private PencilDrawingPayloads.Open soldarel$open;
	/**
	 * Pages whose edited image differs from the book's stored drawing, keyed by page index. It
	 * stays null until a session opens, and soldarel$image and soldarel$keepDrawnPages check that
	 * to fall back to stored art alone.
	 */
	@Unique private Map<Integer, SignDrawing> soldarel$drafts;
	@Unique private SignDrawingCanvas soldarel$canvas;
	@Unique private Button soldarel$eraser;
	@Unique private Button soldarel$toggle;
	/**
	 * Page index whose image the canvas currently holds; a mismatch with currentPage is how a page
	 * turn is detected.
	 */
	@Unique private int soldarel$loadedPage;
	@Unique private boolean soldarel$painting;
	/**
	 * Set once the drafts are sent, so a second saveChanges call or the following onClose sends
	 * neither the drafts again nor a cancelling Finish.
	 */
	@Unique private boolean soldarel$submitted;
	/**
	 * Text pages as they were when the session opened, with trailing blank pages cut off; compared
	 * at save to tell whether only the drawing changed.
	 */
	@Unique private List<String> soldarel$originalText;

	protected PencilBookEditMixin(Component title) { super(title); }

	// Pad the page list out to the pages the drawing covers, so pages that were drawn
	// on but left text-blank stay viewable and stay part of the drawing on save.
	@Inject(method = "init", at = @At("TAIL"))
	private void soldarel$initPages(CallbackInfo ci) {
		int last = PencilArt.book(book).pageCount();
		while (pages.size() < last) pages.add("");
		if (soldarel$canvas != null) soldarel$controls(); // re-add after layout
	}

	@Override
	public void soldarel$openBookDrawing(PencilDrawingPayloads.Open open) {
		soldarel$open = open;
		// Copied because soldarel$textWithoutBlankTail returns a subList view of pages, which
		// later typing would change.
		soldarel$originalText = List.copyOf(soldarel$textWithoutBlankTail());
		soldarel$drafts = new HashMap<>();
		soldarel$loadedPage = currentPage;
		// Drafts are still empty here, so the canvas starts from the stored drawing of the page on
		// screen.
		soldarel$canvas = new SignDrawingCanvas(soldarel$image(currentPage), open.hand());
		soldarel$painting = true;
		soldarel$controls();
	}

	@Unique
	private void soldarel$controls() {
		addWidget(soldarel$canvas);
		// The x position follows the screen width: for a width of 480 it is (480 - 192) / 2 + 36 =
		// 180.
		soldarel$canvas.setRectangle(114, 128, (this.width - 192) / 2 + 36, 32);
		// The label names the mode the button switches to, so it reads "Text" while painting and
		// "Pencil" while typing.
		soldarel$toggle = addRenderableWidget(Button.builder(Component.empty(), b -> {
			soldarel$painting = !soldarel$painting;
			soldarel$refresh();
		}).bounds(this.width / 2 - 100, 218, 98, 20).build());
		soldarel$eraser = addRenderableWidget(soldarel$canvas.createEraserButton(this.width / 2 + 2, 218, 98));
		soldarel$refresh();
	}

	@Unique
	private void soldarel$refresh() {
		if (soldarel$canvas == null) return;
		// While signing, the toggle, canvas and eraser are all hidden, leaving only the vanilla
		// signing controls.
		soldarel$toggle.visible = !isSigning;
		soldarel$toggle.setMessage(soldarel$painting
				? Component.translatableWithFallback("gui.soldarel.sign.text", "Text")
				: Component.translatableWithFallback("gui.soldarel.sign.pencil", "Pencil"));
		soldarel$canvas.visible = soldarel$painting && !isSigning;
		soldarel$eraser.visible = soldarel$canvas.visible;
	}

	@Unique
	private SignDrawing soldarel$image(int page) {
		SignDrawing original = PencilArt.book(book).page(page, DrawingSurface.BOOK);
		// A draft takes precedence over the stored drawing; before a session there are no drafts,
		// so only the stored image is used.
		return soldarel$drafts == null ? original : soldarel$drafts.getOrDefault(page, original);
	}

	@Unique
	private void soldarel$rememberPage() {
		SignDrawing image = soldarel$canvas.image();
		// A page edited back to its stored image loses its draft, so unchanged pages are not sent
		// on save.
		if (image.equals(PencilArt.book(book).page(soldarel$loadedPage, DrawingSurface.BOOK))) {
			soldarel$drafts.remove(soldarel$loadedPage);
		} else {
			soldarel$drafts.put(soldarel$loadedPage, image);
		}
	}

	@Inject(method = "updateButtonVisibility", at = @At("TAIL"))
	private void soldarel$pageChanged(CallbackInfo ci) {
		if (soldarel$canvas == null) return;
		// The canvas still holds the previous page here, so it must be stored under
		// soldarel$loadedPage before the new page's image replaces it.
		if (currentPage != soldarel$loadedPage) {
			soldarel$rememberPage();
			soldarel$loadedPage = currentPage;
			soldarel$canvas.setImage(soldarel$image(currentPage));
		}
		soldarel$refresh();
	}

	// Skip render's refocus while a stroke is being dragged on the visible canvas,
	// so the stroke isn't cut off.
	@WrapWithCondition(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/inventory/BookEditScreen;setFocused(Lnet/minecraft/client/gui/components/events/GuiEventListener;)V"))
	private boolean soldarel$keepStroke(BookEditScreen screen, GuiEventListener focus) {
		// Returns false, skipping the refocus, only when the canvas is visible, focused and being
		// dragged; every other case keeps vanilla behaviour.
		return soldarel$canvas == null || !soldarel$canvas.visible || getFocused() != soldarel$canvas || !isDragging();
	}

	@Inject(method = "render", at = @At("TAIL"))
	private void soldarel$renderPage(GuiGraphics g, int mouseX, int mouseY, float partial, CallbackInfo ci) {
		if (this.isSigning) return;
		// Without a session the stored image is painted; during one, the live canvas image is
		// painted, so unsaved strokes show.
		SignDrawing image = soldarel$canvas == null ? soldarel$image(currentPage) : soldarel$canvas.image();
		PencilDrawingClient.paintPage(g, this.width, image);
		if (soldarel$canvas != null) soldarel$canvas.render(g, mouseX, mouseY, partial);
	}

	@Inject(method = "renderCursor", at = @At("HEAD"), cancellable = true)
	private void soldarel$hideTextCursor(CallbackInfo ci) {
		if (soldarel$canvas != null && soldarel$canvas.visible) ci.cancel();
	}

	// While drawing, keep typed characters and keys away from the book text editor.
	@Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
	private void soldarel$drawingChar(char key, int modifiers, CallbackInfoReturnable<Boolean> cir) {
		if (soldarel$canvas != null && soldarel$canvas.visible) cir.setReturnValue(true);
	}

	@Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
	private void soldarel$drawingKey(int key, int scan, int modifiers, CallbackInfoReturnable<Boolean> cir) {
		// Keys go to Screen's own handling instead of the book text editor, so keys such as Escape
		// still work while drawing.
		if (soldarel$canvas != null && soldarel$canvas.visible) cir.setReturnValue(super.keyPressed(key, scan, modifiers));
	}

	@Unique
	private List<String> soldarel$textWithoutBlankTail() {
		// Trims empty pages from the end only: ["a", "", "b", "", ""] gives ["a", "", "b"], and
		// all-empty pages give an empty list.
		int count = pages.size();
		while (count > 0 && pages.get(count - 1).isEmpty()) --count;
		return pages.subList(0, count);
	}

	@Inject(method = "saveChanges", at = @At("HEAD"), cancellable = true)
	private void soldarel$submit(boolean signing, CallbackInfo ci) {
		// Without a session, or once already submitted, the vanilla save runs untouched.
		if (soldarel$open == null || soldarel$submitted) return;
		// Stores the page currently on the canvas first; otherwise strokes on the page shown at
		// save time would never reach the drafts.
		soldarel$rememberPage();
		soldarel$submitted = true;
		soldarel$drafts.forEach((page, image) -> PacketDistributor.sendToServer(
				new PencilDrawingPayloads.Page(soldarel$open.token(), page, image.bytes())));
		// Sent after every Page payload with the same token, with true marking the session as
		// saved.
		PacketDistributor.sendToServer(new PencilDrawingPayloads.Finish(soldarel$open.token(), true));
		// Text unchanged and not signing: only the drawing was edited, so skip the vanilla save.
		if (!signing && soldarel$originalText.equals(soldarel$textWithoutBlankTail())) ci.cancel();
	}

	@Override
	public void onClose() {
		// Finish false ends the session without saving; it is skipped after a submit and when
		// there is no connection to send on.
		if (soldarel$open != null && !soldarel$submitted && minecraft.getConnection() != null) {
			PacketDistributor.sendToServer(new PencilDrawingPayloads.Finish(soldarel$open.token(), false));
		}
		super.onClose();
	}

	// After trailing blank pages are erased, put back the pages that hold a drawing,
	// unsaved drafts included.
	@Inject(method = "eraseEmptyTrailingPages", at = @At("RETURN"))
	private void soldarel$keepDrawnPages(CallbackInfo ci) {
		PencilArt art = PencilArt.book(book);
		// Drafts are merged in, so a page drawn on in this session but not yet saved still counts
		// toward the page total.
		if (soldarel$drafts != null) art = art.withChanges(soldarel$drafts);
		int last = art.pageCount();
		while (pages.size() < last) pages.add("");
	}
}
