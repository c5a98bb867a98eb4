/*
 * Square 26-pixel button that draws either a pen icon, sampled from a 16 by 16 grid of a resource
 * texture, or a tweezers icon computed from line equations, one fill per pixel. reloadPen must run
 * before pen icons show anything; until then, or after a load failure, the pen pixels stay zero
 * and nothing is drawn. The border turns gold while the supplied selected flag is true.
 */
package com.soldarel.client.pegboard;

import com.soldarel.Soldarel;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

public final class BeadToolButton extends Button {
	/**
	 * Shared by every pen button; it holds ARGB values, and 0 means the pixel is skipped.
	 */
	private static final int[] PEN_PIXELS = new int[16 * 16];
	private final boolean pen;
	private final BooleanSupplier selected;

	public static void reloadPen() {
		Arrays.fill(PEN_PIXELS, 0);
		try (InputStream stream = Minecraft.getInstance().getResourceManager()
				.open(Soldarel.id("textures/gui/beadpen.png")); NativeImage image = NativeImage.read(stream)) {
			for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
				// Nearest-pixel sampling fits any image size to 16 by 16; a 32-pixel-wide image
				// uses every second column.
				int abgr = image.getPixelRGBA(x * image.getWidth() / 16, y * image.getHeight() / 16);
				// Converts ABGR to ARGB by swapping red and blue, keeping alpha and green.
				PEN_PIXELS[y * 16 + x] = (abgr & 0xff00ff00) | ((abgr & 0xff) << 16) | ((abgr >>> 16) & 0xff);
			}
		} catch (IOException error) {
			LoggerFactory.getLogger(BeadToolButton.class).warn("Cannot load bead pen texture", error);
		}
	}

	public BeadToolButton(int x, int y, boolean pen, BooleanSupplier selected, Runnable click) {
		super(x, y, 26, 26,
				Component.translatable(pen ? "gui.soldarel.pegboard.pen" : "gui.soldarel.pegboard.tweezers"),
				b -> click.run(), DEFAULT_NARRATION);
		this.pen = pen;
		this.selected = selected;
		setTooltip(Tooltip.create(getMessage()));
	}

	public static int pixel(boolean pen, int x, int y) {
		// The 16-pixel pen icon sits 3 pixels in, centred in the 22-pixel icon area.
		if (pen) return x >= 3 && x < 19 && y >= 3 && y < 19 ? PEN_PIXELS[(y - 3) * 16 + x - 3] : 0;
		// Tweezers arms follow x = y/2 and x = y, each 3 pixels wide, above row 22; at y = 10 they
		// cover x 4 to 6 and 9 to 11.
		if (y >= 22 || Math.abs(x - y / 2) > 1 && Math.abs(x - y) > 1) return 0;
		// The centre line of each arm is light and its edges are dark.
		return x == y / 2 || x == y ? 0xffe6e6f2 : 0xff373743;
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
		int x = getX();
		int y = getY();
		graphics.fill(x, y, x + 26, y + 26, selected.getAsBoolean() ? 0xffffde73 : 0xff373737);
		graphics.fill(x + 1, y + 1, x + 25, y + 25, isHoveredOrFocused() ? 0xffb0b0b0 : 0xff8b8b8b);
		// The 22 by 22 icon is drawn inset 2 pixels inside the border.
		for (int py = 0; py < 22; py++) for (int px = 0; px < 22; px++) {
			int color = pixel(pen, px, py);
			if (color != 0) graphics.fill(x + 2 + px, y + 2 + py, x + 3 + px, y + 3 + py, color);
		}
	}
}
