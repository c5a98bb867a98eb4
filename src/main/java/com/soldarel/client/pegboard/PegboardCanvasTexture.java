/*
 * Draws a pegboard grid into one square dynamic texture and blits it to the screen, repainting
 * only when something visible changes. render compares the menu's size and placed pixels, the
 * table's reference pixels and revision, the cell size, the pan and the highlight color against
 * cached copies. On any difference it calls rasterize, which paints the visible cells through
 * rect, over and abgr, and then uploads the texture. close drops the texture and resets the
 * caches, so the next render starts over.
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
  private int cachedSize;
  private int cachedView;
  private int cachedCell;
  private int cachedPanX;
  private int cachedPanY;
  private int cachedActiveColor = -1;
  private int[] pixels = EMPTY;
  private int[] reference = EMPTY;
  private PegboardTableBlockEntity referenceTable;
  /**
   * Long.MIN_VALUE together with a null referenceTable means the first render always loads the
   * reference, because a missing table reports revision 0.
   */
  private long referenceRevision = Long.MIN_VALUE;
  /**
   * This is the requested highlight; it reaches the picture only when render sees it differ from
   * cachedActiveColor.
   */
  private int activeColor = -1;

  void highlight(int color) {
    activeColor = color;
  }

  void render(
      GuiGraphics graphics, PegboardMenu menu, int x, int y, int view, int cell, int panX, int panY) {
    // A board with no cells frees the texture and resets the caches instead of drawing.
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
    boolean pixelsChanged = !Arrays.equals(pixels, menu.pixels);
    // Only a new view size needs a new texture, since the texture is view by view; a change of
    // cell size or pan only needs a repaint.
    if (texture == null || cachedView != view) {
      releaseTexture();
      texture = new DynamicTexture(view, view, false);
      location = Minecraft.getInstance()
          .getTextureManager()
          .register("soldarel_pegboard_canvas", texture);
    }
    if (cachedSize != menu.size || cachedView != view || cachedCell != cell || cachedPanX != panX
        || cachedPanY != panY || cachedActiveColor != activeColor || pixelsChanged
        || referenceChanged) {
      if (pixelsChanged) {
        // Cloning keeps the cache separate from the menu's array, so edits made in place to
        // menu.pixels still show as a difference on the next frame.
        pixels = menu.pixels.clone();
      }
      rasterize(
          texture.getPixels(), menu.size, view, cell, panX, panY, pixels, reference, activeColor);
      texture.upload();
      texture.setFilter(false, false);
      cachedSize = menu.size;
      cachedView = view;
      cachedCell = cell;
      cachedPanX = panX;
      cachedPanY = panY;
      cachedActiveColor = activeColor;
    }
    graphics.blit(location, x, y, 0, 0, view, view, view, view);
  }

  private static void rasterize(
      NativeImage image,
      int size,
      int view,
      int cell,
      int panX,
      int panY,
      int[] pixels,
      int[] reference,
      int activeColor) {
    image.fillRect(0, 0, view, view, abgr(0x8B8B8B));
    // This finds the range of visible cells, and floorDiv rounds down so that partly visible cells
    // count. With cell 4, panX -10 and view 64, firstX is floorDiv(10, 4) = 2, since cell 2 starts
    // at pixel -2. endX is floorDiv(73, 4) + 1 = 19, since cell 18 covers pixels 62 to 65. Both
    // are clamped to 0..size.
    int firstX = Math.max(0, Math.floorDiv(-panX, cell));
    int firstY = Math.max(0, Math.floorDiv(-panY, cell));
    int endX = Math.min(size, Math.floorDiv(view - 1 - panX, cell) + 1);
    int endY = Math.min(size, Math.floorDiv(view - 1 - panY, cell) + 1);
    // The reference is read only when it has exactly one entry per cell.
    boolean hasReference = reference.length == size * size;
    for (int cy = firstY; cy < endY; cy++) {
      for (int cx = firstX; cx < endX; cx++) {
        int index = cy * size + cx;
        int color = index < pixels.length ? pixels[index] - 1 : -1;
        int base = color >= 0 ? BeadPalette.rgb(color) : (cx + cy) % 2 == 0 ? 0xB0B0B0 : 0xA5A5A5;
        // Empty cells show the reference bead faintly, at alpha 0x66 out of 255.
        if (color < 0 && hasReference && BeadPalette.valid(reference[index] - 1)) {
          base = over(base, BeadPalette.rgb(reference[index] - 1), 0x66);
        }
        boolean highlighted = BeadPalette.valid(activeColor)
            && (color == activeColor || hasReference && reference[index] - 1 == activeColor);
        if (highlighted) {
          // Small cells get a strong tint because the cyan outline below needs a cell size of at
          // least 4.
          base = over(base, 0x00FFFF, cell < 4 ? 0xB0 : 0x30);
        }
        int px = panX + cx * cell;
        int py = panY + cy * cell;
        rect(image, view, px, py, cell, cell, base);
        // Each cell draws only its top and left grid lines, so for interior cells the right and
        // bottom edges come from the neighbours; the corner pixel is darkened a second time.
        if (cell >= 4) {
          rect(image, view, px + cell / 2, py + cell / 2, 1, 1,
              color >= 0 ? over(base, 0x443322, 0x88) : 0x777777);
          int line = over(base, 0x404040, 0x33);
          rect(image, view, px, py, cell, 1, line);
          rect(image, view, px, py, 1, cell, line);
          rect(image, view, px, py, 1, 1, over(line, 0x404040, 0x33));
        }
        if (highlighted && cell >= 4) {
          rect(image, view, px, py, cell, 1, 0x00FFFF);
          rect(image, view, px, py + cell - 1, cell, 1, 0x00FFFF);
          rect(image, view, px, py, 1, cell, 0x00FFFF);
          rect(image, view, px + cell - 1, py, 1, cell, 0x00FFFF);
        }
      }
    }
  }

  private static void rect(
      NativeImage image, int view, int x, int y, int width, int height, int rgb) {
    // Clipping to the texture lets cells that hang off an edge draw only their visible part.
    int x0 = Math.max(0, x);
    int y0 = Math.max(0, y);
    int x1 = Math.min(view, x + width);
    int y1 = Math.min(view, y + height);
    if (x1 <= x0 || y1 <= y0) {
      return;
    }
    image.fillRect(x0, y0, x1 - x0, y1 - y0, abgr(rgb));
  }

  // Blends foreground over background with the given 0-255 alpha.
  private static int over(int background, int foreground, int alpha) {
    // Adding 127 before dividing by 255 rounds to the nearest value, so alpha 0 returns the
    // background exactly and 255 returns the foreground.
    int inverse = 255 - alpha;
    int r = (((background >>> 16) & 255) * inverse + ((foreground >>> 16) & 255) * alpha + 127)
        / 255;
    int g = (((background >>> 8) & 255) * inverse + ((foreground >>> 8) & 255) * alpha + 127) / 255;
    int b = ((background & 255) * inverse + (foreground & 255) * alpha + 127) / 255;
    return (r << 16) | (g << 8) | b;
  }

  // NativeImage stores opaque pixels in ABGR order.
  private static int abgr(int rgb) {
    // For example, 0x123456 becomes 0xFF563412: red and blue swap and alpha is forced to 255.
    return 0xFF000000 | (rgb & 255) << 16 | (rgb & 0xFF00) | ((rgb >>> 16) & 255);
  }

  private void releaseTexture() {
    if (location != null) {
      Minecraft.getInstance().getTextureManager().release(location);
    }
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
    cachedActiveColor = -1;
  }
}
