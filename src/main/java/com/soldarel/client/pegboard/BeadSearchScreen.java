/*
 * Presents a modal for requesting a bead colour by code. Typing filters the palette by code prefix
 * into a paged grid of bead bags. The submit button, Enter or a left click on a cell sends a
 * Search payload for this menu to the server. One bag stack per palette index is built once and
 * reused for drawing, tooltips and availability checks. updateButtons recomputes the three
 * buttons' enabled state after filtering, paging, requesting and on every container tick, so the
 * 300 ms cooldown and availability show without further input. The server's reply is read from the
 * menu as a status line.
 */
package com.soldarel.client.pegboard;

import com.soldarel.ItemAvailability;
import com.soldarel.content.pegboard.BeadPalette;
import com.soldarel.content.pegboard.BeadSearchMenu;
import com.soldarel.content.pegboard.PegboardItem;
import com.soldarel.network.PegboardPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BeadSearchScreen extends AbstractContainerScreen<BeadSearchMenu> {
    private static final int COLUMNS = 8, CELL_WIDTH = 28, CELL_HEIGHT = 32, GRID_TOP = 62;
    private EditBox input;
    private Button submit, previousPage, nextPage;
    private final List<Integer> filteredColors = new ArrayList<>();
    /**
     * Index i holds the bag for palette index i; filteredColors stores these palette indices, not
     * grid positions.
     */
    private final ItemStack[] bags = new ItemStack[291];
    private int rows = 4, page;
    /**
     * Time in milliseconds before which another request is refused.
     */
    private long nextSubmit;

    public BeadSearchScreen(BeadSearchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 248; imageHeight = 238;
        for (int i = 0; i < bags.length; i++) bags[i] = PegboardItem.bag(i, 160);
    }

    @Override
    protected void init() {
        // init runs again when the window is resized, so the typed text is carried into the new
        // field.
        String oldInput = input == null ? "" : input.getValue();
        // Fit the modal to the window. The search field and buttons always
        // have fixed slots; only the color grid grows with the screen.
        rows = Math.max(1, Math.min(5, (height - 110) / CELL_HEIGHT));
        imageHeight = 110 + rows * CELL_HEIGHT;
        super.init();
        input = addRenderableWidget(new EditBox(font, leftPos + 12, topPos + 35, 136, 20,
            Component.translatable("gui.soldarel.bead_search.input")));
        input.setMaxLength(16);
        input.setValue(oldInput);
        input.setHint(Component.literal("A20"));
        submit = addRenderableWidget(Button.builder(Component.translatable("gui.soldarel.bead_search.get"),
            button -> submit()).bounds(leftPos + 152, topPos + 35, 84, 20).build());
        previousPage = addRenderableWidget(Button.builder(Component.translatable("gui.soldarel.bead_search.previous"),
            button -> changePage(-1)).bounds(leftPos + 12, topPos + imageHeight - 44, 64, 20).build());
        nextPage = addRenderableWidget(Button.builder(Component.translatable("gui.soldarel.bead_search.next"),
            button -> changePage(1)).bounds(leftPos + 172, topPos + imageHeight - 44, 64, 20).build());
        // The responder is attached after setValue so that restoring the text keeps the page. It
        // also comes after the buttons are created, because filterColors calls updateButtons.
        input.setResponder(value -> { page = 0; filterColors(value); });
        filterColors(oldInput);
        setInitialFocus(input);
    }

    private int pageSize() { return COLUMNS * rows; }
    /**
     * Ceiling division with a floor of one page, so an empty result still shows 1 / 1. For
     * example, 291 matches at 32 per page give 10 pages.
     */
    private int pageCount() { return Math.max(1, (filteredColors.size() + pageSize() - 1) / pageSize()); }
    private void filterColors(String value) {
        // An empty query matches every code. The page is clamped so that a narrower filter never
        // leaves it past the last page.
        String query = value.strip().toUpperCase(Locale.ROOT); filteredColors.clear();
        for (int i = 0; i < bags.length; i++) if (BeadPalette.code(i).startsWith(query)) filteredColors.add(i);
        page = Math.max(0, Math.min(page, pageCount() - 1)); updateButtons();
    }
    private void changePage(int delta) {
        page = Math.max(0, Math.min(page + delta, pageCount() - 1)); updateButtons();
    }

    private void updateButtons() {
        int input = BeadPalette.find(this.input.getValue());
        // An unknown code still enables the button so the request can be sent; a known code must
        // be obtainable.
        submit.active = !this.input.getValue().isBlank() && System.currentTimeMillis() >= nextSubmit &&
            (input < 0 || ItemAvailability.canObtain(bags[input]));
        previousPage.active = page > 0; nextPage.active = page + 1 < pageCount();
    }

    private void submit() { request(input.getValue()); }

    /**
     * Repeats the button's checks because grid clicks call this directly, bypassing the button's
     * enabled state.
     */
    private void request(String code) {
        if (code.isBlank() || System.currentTimeMillis() < nextSubmit) return;
        int index = BeadPalette.find(code);
        if (index >= 0 && !ItemAvailability.canObtain(bags[index])) return;
        // Allow at most one request every 300 ms.
        nextSubmit = System.currentTimeMillis() + 300;
        // updateButtons runs right away so the submit button greys out for the cooldown.
        PacketDistributor.sendToServer(new PegboardPayloads.Search(menu.containerId, code)); updateButtons();
    }

    private boolean overGrid(double mx, double my) {
        return mx >= leftPos + 12 && mx < leftPos + 12 + COLUMNS * CELL_WIDTH &&
            my >= topPos + GRID_TOP && my < topPos + GRID_TOP + rows * CELL_HEIGHT;
    }
    private int hoveredColor(double mx, double my) {
        if (!overGrid(mx, my)) return -1;
        // Row and column come from the pixel offset inside the grid, plus the page offset. For
        // example, page 1 with 4 rows and offset (60, 40) gives 32 + 1 * 8 + 2 = 42. The result is
        // the palette index at that position, or -1 past the end of the list.
        int index = page * pageSize() + (int) (my - topPos - GRID_TOP) / CELL_HEIGHT * COLUMNS +
            (int) (mx - leftPos - 12) / CELL_WIDTH;
        return index < filteredColors.size() ? filteredColors.get(index) : -1;
    }
    private int slotX(int index) { return leftPos + 12 + index % COLUMNS * CELL_WIDTH; }
    private int slotY(int index) { return topPos + GRID_TOP + index / COLUMNS * CELL_HEIGHT; }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (overGrid(mx, my)) {
            int index = hoveredColor(mx, my);
            // Clicks on the grid are always consumed; only a left click
            // on a colour requests it.
            if (button == 0 && index >= 0) request(BeadPalette.code(index)); return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override public boolean mouseScrolled(double mx, double my, double x, double y) {
        // Scrolling up (positive y) goes back a page.
        if (overGrid(mx, my) && y != 0) { changePage(y > 0 ? -1 : 1); return true; }
        return super.mouseScrolled(mx, my, x, y);
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // Enter submits; Escape always reaches the screen.
        if (input.isFocused() && (key == 257 || key == 335)) { submit(); return true; }
        if (key != 256 && input.isFocused()) {
            if (input.keyPressed(key, scan, modifiers)) return true;
            // Swallow other keys while the field is focused so they don't
            // trigger container shortcuts; Tab still moves focus.
            if (key != 258) return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override protected void containerTick() { super.containerTick(); updateButtons(); }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Four stacked fills draw a bevelled panel: a dark outline, a white top-left highlight, a
        // grey bottom-right shadow and the light face.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF373737);
        graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + imageHeight - 1, 0xFFFFFFFF);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 1, topPos + imageHeight - 1, 0xFF555555);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + imageHeight - 3, 0xFFC6C6C6);
        int hovered = hoveredColor(mouseX, mouseY);
        // Every cell of the page gets a frame even when the filtered list ends early, so the grid
        // keeps its size.
        for (int i = 0; i < pageSize(); i++) {
            int x = slotX(i), y = slotY(i);
            graphics.fill(x, y, x + CELL_WIDTH - 1, y + CELL_HEIGHT - 1, 0xFF777777);
            int color = page * pageSize() + i;
            if (color >= filteredColors.size()) continue;
            int bead = filteredColors.get(color);
            boolean available = ItemAvailability.canObtain(bags[bead]);
            graphics.fill(x + 1, y + 1, x + CELL_WIDTH - 2, y + CELL_HEIGHT - 2, bead == hovered ? 0xFFE8E8E8 : 0xFFAAAAAA);
            graphics.renderItem(bags[bead], x + 6, y + 2);
            graphics.drawCenteredString(font, BeadPalette.code(bead), x + CELL_WIDTH / 2, y + 21,
                available ? 0xFFFFFFFF : 0xFFFF7777);
            // Mark colours that can't be obtained.
            if (!available) graphics.drawString(font, "X", x + 19, y + 2, 0xFFFF5555, true);
        }
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The tooltip is drawn after super.render so it appears above the widgets and the grid.
        super.render(graphics, mouseX, mouseY, partialTick);
        int color = hoveredColor(mouseX, mouseY);
        if (color >= 0) {
            ItemStack bag = bags[color];
            if (ItemAvailability.canObtain(bag)) graphics.renderTooltip(font, bag, mouseX, mouseY);
            else {
                // A disabled colour remains inspectable and shows the
                // reason in the same tooltip. It still cannot be requested.
                List<Component> text = new ArrayList<>(getTooltipFromItem(minecraft, bag));
                text.add(Component.translatable("message.soldarel.bead_search.disabled").withStyle(ChatFormatting.RED));
                graphics.renderTooltip(font, text, bag.getTooltipImage(), bag, mouseX, mouseY);
            }
        }
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left corner.
        graphics.drawString(font, title, 12, 9, 0x404040, false);
        graphics.drawString(font, Component.translatable("gui.soldarel.bead_search.input"), 12, 23, 0x555555, false);
        graphics.drawCenteredString(font, page + 1 + " / " + pageCount(), imageWidth / 2, imageHeight - 38, 0xFFFFFFFF);
        if (filteredColors.isEmpty()) graphics.drawCenteredString(font,
            Component.translatable("gui.soldarel.bead_search.empty"), imageWidth / 2, GRID_TOP + 10, 0xFFFFFFFF);
        if (menu.response() != 0) {
            // Response 0 shows nothing, 1 and 3 map to their own messages, and any other value
            // shows the done text, which is green only for 2.
            String key = switch (menu.response()) {
                case 1 -> "message.soldarel.bead_search.invalid";
                case 3 -> "message.soldarel.bead_search.disabled";
                default -> "gui.soldarel.bead_search.done";
            };
            graphics.drawString(font, Component.translatable(key), 12, imageHeight - 16,
                menu.response() == 2 ? 0x27652D : 0xAA0000, false);
        }
    }
}
