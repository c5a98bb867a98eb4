/*
 * Draws the piggy furnace container screen. It picks a full or a small background from
 * menu.small() and draws the fuel and progress gauges from the menu's fractions. isHovering
 * resizes the hover area of the slot at x 108 or 116 to match the chosen background. render draws
 * tooltips after the normal screen drawing, so they appear on top.
 */
package com.soldarel.client.piggyfurnace;

import com.soldarel.Soldarel;
import com.soldarel.content.piggyfurnace.PiggyFurnaceMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class PiggyFurnaceScreen extends AbstractContainerScreen<PiggyFurnaceMenu> {
  private static final ResourceLocation BG =
      Soldarel.id("textures/gui/container/piggy_furnace_gui.png");
  private static final ResourceLocation SMALL =
      Soldarel.id("textures/gui/container/piggy_furnace_gui_little.png");
  private static final ResourceLocation CARROT =
      Soldarel.id("textures/gui/container/piggy_furnace_gui_carrot_icon.png");
  private static final ResourceLocation ARROW =
      ResourceLocation.withDefaultNamespace("container/furnace/burn_progress");

  public PiggyFurnaceScreen(
      PiggyFurnaceMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    imageWidth = 176;
    imageHeight = 166;
  }

  @Override
  public void render(GuiGraphics graphics, int x, int y, float partial) {
    super.render(graphics, x, y, partial);
    renderTooltip(graphics, x, y);
  }

  @Override
  protected void renderLabels(GuiGraphics graphics, int x, int y) {
    // Only the title is drawn, in dark gray with no shadow.
    graphics.drawString(font, title, 8, 6, 0x404040, false);
  }

  @Override
  protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
    graphics.blit(
        menu.small() ? SMALL : BG,
        leftPos,
        topPos,
        0,
        0,
        imageWidth,
        imageHeight);
    // The carrot fills from the bottom up: fuel 0.3 gives ceil(4.8) = 5, which draws the bottom 5
    // rows of the icon starting at v 11. Using ceil keeps any nonzero fuel visible.
    int fuelHeight = (int) Math.ceil(16F * menu.fuel());
    if (fuelHeight > 0) {
      graphics.blit(
          CARROT,
          leftPos + 56,
          topPos + 35 + 16 - fuelHeight,
          0,
          16 - fuelHeight,
          16,
          fuelHeight,
          16,
          16);
    }
    // The arrow grows from the left, so progress 0.5 draws the first 12 of its 24 pixels.
    int progressWidth = (int) (24F * menu.progress());
    if (progressWidth > 0) {
      graphics.blitSprite(
          ARROW, 24, 16, 0, 0, leftPos + 79, topPos + 35, progressWidth, 16);
    }
  }

  @Override
  protected boolean isHovering(
      int x,
      int y,
      int w,
      int h,
      double mx,
      double my) {
    // Any hover check for a 16 by 16 box at y 35 and x 108 or 116 is replaced. With the small
    // background it becomes an 8 by 8 box at (112, 39); otherwise it becomes a 24 by 24 box at
    // (112, 31).
    if (y == 35
        && (x == 116 || x == 108)
        && w == 16
        && h == 16) {
      return menu.small()
          ? super.isHovering(112, 39, 8, 8, mx, my)
          : super.isHovering(112, 31, 24, 24, mx, my);
    }
    return super.isHovering(x, y, w, h, mx, my);
  }
}
