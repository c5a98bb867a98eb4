/*
 * Draws a pegboard grid into a dynamic texture and blits it to the screen, redrawing only when
 * something has changed. render compares the menu's size, the view size, the cell size, the pan
 * offsets, the bead array and the reference table's revision against copies cached from the last
 * draw. On any difference it rasterizes into the texture's image and uploads it again. The texture
 * is recreated when the view size changes, and close releases it and clears the caches so the next
 * render recreates the texture and redraws.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadPalette;
import com.soldarel.content.pegboard.PegboardMenu;
import com.soldarel.content.pegboard.PegboardTableBlockEntity;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

final class PegboardCanvasTexture implements AutoCloseable {
	private static final int[] EMPTY = new int[0];
	private DynamicTexture texture;
	private ResourceLocation location;
	/**
	 * Parameters of the last rasterization; any mismatch with the render arguments forces a
	 * redraw.
	 */
	private int cachedSize, cachedView, cachedCell, cachedPanX, cachedPanY;
	private int[] pixels = EMPTY, reference = EMPTY;
	private PegboardTableBlockEntity referenceTable;
	/**
	 * Long.MIN_VALUE differs from the revision 0 used when there is no table, so the first render
	 * always loads the reference.
	 */
	private long referenceRevision = Long.MIN_VALUE;

	void render(GuiGraphics graphics, PegboardMenu menu, int x, int y, int view, int cell, int panX, int panY) {
		// A board with non-positive size has nothing to draw, so the texture is freed instead.
		if (menu.size <= 0) {
			close();
			return;
		}
		long revision = menu.table == null ? 0L : menu.table.referenceRevision();
		boolean referenceChanged = referenceTable != menu.table || referenceRevision != revision;
		if (referenceChanged) {
			reference = menu.table == null ? EMPTY : menu.table.referencePixels();
			referenceTable = menu.table;
			referenceRevision = revision;
		}
		// Compares contents rather than identity; the private clone taken below lets changes made
		// inside the menu's own array be detected too.
		boolean pixelsChanged = !Arrays.equals(pixels, menu.pixels);
		// The texture is view by view pixels, so a new view size needs a new texture, and the old
		// one is released first.
		if (texture == null || cachedView != view) {
			releaseTexture();
			texture = new DynamicTexture(view, view, false);
			location = Minecraft.getInstance().getTextureManager().register("soldarel_pegboard_canvas", texture);
		}
		if (cachedSize != menu.size || cachedView != view || cachedCell != cell || cachedPanX != panX
				|| cachedPanY != panY || pixelsChanged || referenceChanged) {
			if (pixelsChanged) pixels = menu.pixels.clone();
			rasterize(texture.getPixels(), menu.size, view, cell, panX, panY, pixels, reference);
			texture.upload();
			// Turns off blur and mipmapping so cells keep hard edges when scaled.
			texture.setFilter(false, false);
			cachedSize = menu.size;
			cachedView = view;
			cachedCell = cell;
			cachedPanX = panX;
			cachedPanY = panY;
		}
		graphics.blit(location, x, y, 0, 0, view, view, view, view);
	}

	private static void rasterize(NativeImage image, int size, int view, int cell, int panX, int panY,
								  int[] pixels, int[] reference) {
		image.fillRect(0, 0, view, view, abgr(0x8b8b8b));
		// Visible cell range from the pan. For example, with cell 8, panX -20 and view 64, firstX
		// = floorDiv(20, 8) = 2 and endX = floorDiv(83, 8) + 1 = 11, capped at size.
		int firstX = Math.max(0, Math.floorDiv(-panX, cell));
		int firstY = Math.max(0, Math.floorDiv(-panY, cell));
		int endX = Math.min(size, Math.floorDiv(view - 1 - panX, cell) + 1);
		int endY = Math.min(size, Math.floorDiv(view - 1 - panY, cell) + 1);
		// The reference overlay is used only when it holds exactly one entry per cell.
		boolean hasReference = reference.length == size * size;
		for (int cy = firstY; cy < endY; cy++) for (int cx = firstX; cx < endX; cx++) {
			int index = cy * size + cx;
			// Stored values are palette index plus one, so 0 or an index past the array end means
			// an empty cell (-1).
			int color = index < pixels.length ? pixels[index] - 1 : -1;
			int base = color >= 0 ? BeadPalette.rgb(color) : ((cx + cy) % 2 == 0 ? 0xb0b0b0 : 0xa5a5a5);
			// Empty cells whose reference holds a valid colour are tinted with it at alpha 102 of
			// 255.
			if (color < 0 && hasReference && BeadPalette.valid(reference[index] - 1))
				base = over(base, BeadPalette.rgb(reference[index] - 1), 102);
			int px = panX + cx * cell;
			int py = panY + cy * cell;
			rect(image, view, px, py, cell, cell, base);
			// From 4 pixels per cell up, each cell also gets a centre peg dot plus top and left
			// grid lines, and the neighbouring cells' lines complete the grid.
			if (cell >= 4) {
				rect(image, view, px + cell / 2, py + cell / 2, 1, 1, color >= 0 ? over(base, 0x443322, 136) : 0x777777);
				int line = over(base, 0x404040, 51);
				rect(image, view, px, py, cell, 1, line);
				rect(image, view, px, py, 1, cell, line);
				rect(image, view, px, py, 1, 1, over(line, 0x404040, 51));
			}
		}
	}

	/**
	 * Clips the rectangle to the image, so cells pushed partly off-screen by panning are drawn
	 * only where they are visible.
	 */
	private static void rect(NativeImage image, int view, int x, int y, int width, int height, int rgb) {
		int x0 = Math.max(0, x);
		int y0 = Math.max(0, y);
		int x1 = Math.min(view, x + width);
		int y1 = Math.min(view, y + height);
		if (x1 > x0 && y1 > y0) image.fillRect(x0, y0, x1 - x0, y1 - y0, abgr(rgb));
	}

	/**
	 * Blends each channel with rounding. For example, background 176 and foreground 64 at alpha 51
	 * give (176*204 + 64*51 + 127) / 255 = 154.
	 */
	private static int over(int background, int foreground, int alpha) {
		int inverse = 255 - alpha;
		int r = ((background >>> 16 & 0xff) * inverse + (foreground >>> 16 & 0xff) * alpha + 127) / 255;
		int g = ((background >>> 8 & 0xff) * inverse + (foreground >>> 8 & 0xff) * alpha + 127) / 255;
		int b = ((background & 0xff) * inverse + (foreground & 0xff) * alpha + 127) / 255;
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * NativeImage stores ABGR, so red and blue are swapped and alpha is forced opaque: 0x112233
	 * becomes 0xff332211.
	 */
	private static int abgr(int rgb) {
		return 0xff000000 | ((rgb & 0xff) << 16) | (rgb & 0xff00) | ((rgb >>> 16) & 0xff);
	}

	private void releaseTexture() {
		if (location != null) Minecraft.getInstance().getTextureManager().release(location);
		location = null;
		texture = null;
	}

	@Override
	public void close() {
		releaseTexture();
		pixels = EMPTY;
		reference = EMPTY;
		referenceTable = null;
		referenceRevision = Long.MIN_VALUE;
		cachedSize = 0;
		cachedView = 0;
		cachedCell = 0;
	}
}
