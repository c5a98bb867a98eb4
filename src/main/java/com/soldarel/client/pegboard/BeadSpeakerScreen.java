/*
 * Container screen that edits one text entry per slot of a bead speaker menu, using a single
 * EditBox for whichever slot the menu reports as selected. Unsaved text lives in a local drafts
 * array. capture copies the box into the current draft before anything can change the selection,
 * and selection swaps the box's content when the menu's selected slot moves. Each tick checks the
 * menu's revision, reloading drafts from the server's names on response codes 0 or 1 and updating
 * the toggle label.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadSpeakerMenu;
import com.soldarel.network.BeadSpeakerPayloads;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class BeadSpeakerScreen extends AbstractContainerScreen<BeadSpeakerMenu> {
	private EditBox input;
	private Button toggle;
	private String[] drafts;
	/**
	 * -1 means no slot is shown yet, and capture skips negative values.
	 */
	private int selected = -1;
	/**
	 * Compared with menu.revision every tick; any difference triggers a refresh.
	 */
	private int revision = -1;

	public BeadSpeakerScreen(BeadSpeakerMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		imageWidth = 212;
		imageHeight = 226;
		inventoryLabelX = 26;
		inventoryLabelY = 127;
	}

	private Component tr(String key) {
		return Component.translatable("speaker.soldarel." + key);
	}

	@Override
	protected void init() {
		// Init also runs again on resize, creating a new EditBox, so the old box's text is saved
		// into drafts before it is replaced.
		capture();
		super.init();
		// Drafts are copied only once, so unsaved edits survive re-initialisation.
		if (drafts == null) drafts = menu.names.clone();
		input = addRenderableWidget(new EditBox(font, leftPos + 16, topPos + 70, 180, 18, tr("token")));
		input.setMaxLength(64);
		input.setHint(Component.literal("[...]"));
		addRenderableWidget(Button.builder(tr("save"), button -> {
			// Captures first so the text still being typed is included in the sent list.
			capture();
			PacketDistributor.sendToServer(new BeadSpeakerPayloads.Edit(menu.containerId, false, List.of(drafts)));
		}).bounds(leftPos + 16, topPos + 95, 86, 20).build());
		toggle = addRenderableWidget(Button.builder(tr(menu.enabled ? "disable" : "enable"),
						button -> PacketDistributor.sendToServer(new BeadSpeakerPayloads.Edit(menu.containerId, true,
								List.of("", "", "", "", ""))))
				.bounds(leftPos + 110, topPos + 95, 86, 20).build());
		selected = menu.selected();
		// Assumes the menu's selected index lies within the drafts array.
		input.setValue(drafts[selected]);
	}

	private void capture() {
		if (input != null && drafts != null && selected >= 0) drafts[selected] = input.getValue();
	}

	private void selection() {
		if (selected != menu.selected()) {
			// The old text must be stored under the previous slot before selected moves.
			capture();
			selected = menu.selected();
			input.setValue(drafts[selected]);
		}
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		selection();
		if (revision != menu.revision) {
			revision = menu.revision;
			// Codes 0 and 1 replace the drafts with the server's names and discard unsaved edits;
			// other codes keep them.
			if (menu.response == 0 || menu.response == 1) {
				drafts = menu.names.clone();
				input.setValue(drafts[selected]);
			}
			toggle.setMessage(tr(menu.enabled ? "disable" : "enable"));
		}
	}

	@Override
	public boolean mouseClicked(double x, double y, int button) {
		// A click on a slot may change the menu's selection, so text is captured before it and
		// selection checked after it.
		capture();
		boolean used = super.mouseClicked(x, y, button);
		selection();
		return used;
	}

	@Override
	public boolean keyPressed(int key, int scan, int modifiers) {
		// While the box is focused it takes every key except Escape; canConsumeInput swallows keys
		// it did not use, so typing does not trigger screen shortcuts.
		if (key == GLFW.GLFW_KEY_ESCAPE || !input.isFocused()) return super.keyPressed(key, scan, modifiers);
		return input.keyPressed(key, scan, modifiers) || input.canConsumeInput();
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
		graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xff373737);
		graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + imageHeight - 1, 0xffffffff);
		graphics.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 1, topPos + imageHeight - 1, 0xff555555);
		graphics.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + imageHeight - 3, 0xffc6c6c6);
		for (int i = 0; i < menu.slots.size(); i++) {
			Slot slot = menu.getSlot(i);
			int x = leftPos + slot.x;
			int y = topPos + slot.y;
			// The selected slot gets a 3-pixel gold frame drawn beneath its normal border.
			if (i == selected) graphics.fill(x - 3, y - 3, x + 19, y + 19, 0xffcfab36);
			graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xffffffff);
			graphics.fill(x - 1, y - 1, x + 16, y + 16, 0xff373737);
			graphics.fill(x, y, x + 16, y + 16, 0xff8b8b8b);
		}
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int x, int y) {
		graphics.drawString(font, title, 16, 8, 0x404040, false);
		graphics.drawString(font, Component.translatable("speaker.soldarel.entry", selected + 1), 16, 54,
				0x404040, false);
		graphics.drawString(font, playerInventoryTitle, 26, 127, 0x404040, false);
		// The message key is chosen by response code; codes 2 to 4 are drawn red and the others
		// green.
		if (menu.response > 0) graphics.drawString(font, tr("response." + menu.response), 16, 118,
				menu.response == 2 || menu.response == 3 || menu.response == 4 ? 0xaa2222 : 0x267137, false);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
		super.render(graphics, mouseX, mouseY, partial);
	}
}
