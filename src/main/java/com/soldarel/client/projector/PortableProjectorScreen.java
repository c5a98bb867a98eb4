/*
 * Builds the portable projector's container screen from plain fills instead of a background
 * texture. renderBg draws a bevelled panel and slot wells, and outlines the player-inventory slot
 * whose index equals menu.lockedSlot. renderLabels draws the trimmed title, two centred section
 * labels and the inventory title. init adds a cancel button that sends inventory button id 0
 * through gameMode, and render adds tooltips after the default drawing.
 */
package com.soldarel.client.projector;

import com.soldarel.content.projector.PortableProjectorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Inventory screen of the portable projector. */
public final class PortableProjectorScreen extends AbstractContainerScreen<PortableProjectorMenu> {
	public PortableProjectorScreen(PortableProjectorMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		// renderLabels centres the section labels against this 176-pixel width.
		this.imageWidth = 176;
		this.imageHeight = 195;
		this.inventoryLabelX = 8;
		this.inventoryLabelY = 102;
	}

	@Override
	protected void init() {
		super.init();
		// The literal is used only when the translation key is missing.
		addRenderableWidget(Button.builder(Component.translatableWithFallback(
						"gui.soldarel.portable_projector.cancel", "解除投影"), b -> {
					// A click sends nothing unless this menu is still the player's open container,
					// so a stale screen cannot act on another menu.
					if (minecraft != null && minecraft.player != null && minecraft.gameMode != null
							&& minecraft.player.containerMenu == menu) {
						minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
					}
				})
						.bounds(leftPos + 48, topPos + 85, 80, 16).build());
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		int x = leftPos;
		int y = topPos;
		// The layers give a dark outline, then a white strip on the top and left (inset 1 to 3),
		// then grey on the bottom and right edge, then the light face inset by 3.
		graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xff373737);
		graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xffffffff);
		graphics.fill(x + 3, y + 3, x + imageWidth - 1, y + imageHeight - 1, 0xff555555);
		graphics.fill(x + 3, y + 3, x + imageWidth - 3, y + imageHeight - 3, 0xffc6c6c6);
		for (int index = 0; index < menu.slots.size(); index++) {
			Slot slot = menu.slots.get(index);
			int sx = x + slot.x;
			int sy = y + slot.y;
			// Each well is 18×18. The dark fill stops one pixel short, which leaves white on the
			// right and bottom edges around a 16×16 grey interior.
			graphics.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xffffffff);
			graphics.fill(sx - 1, sy - 1, sx + 16, sy + 16, 0xff373737);
			graphics.fill(sx, sy, sx + 16, sy + 16, 0xff8b8b8b);
			// Only player-inventory slots are compared, so a menu slot with the same index in
			// another container is not outlined.
			if (slot.container instanceof Inventory && slot.getContainerSlot() == menu.lockedSlot) {
				graphics.renderOutline(sx - 1, sy - 1, 18, 18, 0xff8a792f);
			}
		}
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		// The title is cut to imageWidth - 16 so it fits between the 8-pixel margins.
		graphics.drawString(font, Language.getInstance().getVisualOrder(
				font.substrByWidth(title, imageWidth - 16)), 8, 6, 0x404040, false);
		Component rune = Component.translatableWithFallback(
				"gui.soldarel.portable_projector.rune", "铭刻符文");
		Component upgrades = Component.translatableWithFallback(
				"gui.soldarel.projector.upgrades", "升级槽");
		// Centring uses (imageWidth - textWidth) / 2, so text 60 wide starts at x 58.
		graphics.drawString(font, rune, (imageWidth - font.width(rune)) / 2, 23, 0x404040, false);
		graphics.drawString(font, upgrades, (imageWidth - font.width(upgrades)) / 2, 53, 0x404040, false);
		graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		// Tooltips are drawn after super.render so they sit on top.
		renderTooltip(graphics, mouseX, mouseY);
	}
}
