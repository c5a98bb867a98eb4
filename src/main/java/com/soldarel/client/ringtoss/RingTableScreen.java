/*
 * Container screen for the ring table menu. The left half holds a 27-slot grid with the player
 * inventory below it. The right half shows six price-to-rings slot rows, and rows past menu.rows()
 * are drawn locked. The owner gets three toggle buttons and an expand button, and each click is
 * sent through the game mode as an inventory button click carrying an action id. Visitors see the
 * toggle states as muted text instead. refreshControls runs on every frame from render, so button
 * labels, visibility and enabled state follow the menu's synced values without any listener.
 */
package com.soldarel.client.ringtoss;

import com.soldarel.content.ringtoss.RingTableMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class RingTableScreen extends AbstractContainerScreen<RingTableMenu> {
    /**
     * The panel is wider than a standard container, and a divider at x = 176 splits storage from
     * the price rows.
     */
    private static final int PANEL_WIDTH = 310;
    private static final int PANEL_HEIGHT = 218;
    /**
     * Bounds both the number of row frames drawn and the clamp in unlockedRows.
     */
    private static final int MAX_ROWS = 6;
    /**
     * Used here only to enable the expand button and as an argument in its texts.
     */
    private static final int EXPAND_LEVELS = 5;
    private static final int TEXT = 0xFF404040;
    private static final int MUTED = 0xFF626262;
    private static final String KEY = "gui.soldarel.ringtoss.";

    private Button foreignButton;
    private Button defaultsButton;
    private Button publicButton;
    private Button expandButton;

    public RingTableScreen(RingTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = PANEL_WIDTH;
        this.imageHeight = PANEL_HEIGHT;
        this.inventoryLabelX = 8;
        // Places the label just above the player inventory grid that renderBg draws from y = 134.
        this.inventoryLabelY = 123;
    }

    @Override
    protected void init() {
        super.init();
        int buttonY = 80;
        // The final arguments are the button action ids: 1 for foreign, 2 for defaults, 3 for
        // public and 0 for expand. Changing one changes which menu action the click requests.
        foreignButton = addControl(8, buttonY, 78, 1);
        defaultsButton = addControl(92, buttonY, 78, 2);
        publicButton = addControl(8, 102, 162, 3);
        expandButton = addControl(181, 142, 121, 0);
        foreignButton.setTooltip(Tooltip.create(text("foreign_hint")));
        defaultsButton.setTooltip(Tooltip.create(text("defaults_hint")));
        publicButton.setTooltip(Tooltip.create(text("public_hint")));
        // Must run after all four buttons are assigned, because it dereferences each of them.
        refreshControls();
    }

    private Button addControl(int offsetX, int offsetY, int width, int action) {
        return addRenderableWidget(Button.builder(Component.empty(), button -> {
                    // Checked again at click time, so no button packet is sent for a visitor, a
                    // spectator or a missing player or game mode.
                    if (menu.ownerView() && minecraft != null && minecraft.player != null && !minecraft.player.isSpectator() && minecraft.gameMode != null) {
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
                    }
                })
                .bounds(leftPos + offsetX, topPos + offsetY, width, 18)
                .build());
    }

    private void refreshControls() {
        boolean owner = menu.ownerView();
        boolean canAct = owner && minecraft != null && minecraft.player != null && !minecraft.player.isSpectator();
        // Visible only to the owner. The toggles also need a non-spectator player to be active.
        foreignButton.visible = owner;
        defaultsButton.visible = owner;
        publicButton.visible = owner;
        expandButton.visible = owner;
        foreignButton.active = canAct;
        defaultsButton.active = canAct;
        publicButton.active = canAct;
        foreignButton.setMessage(toggle("foreign", menu.allowForeign()));
        defaultsButton.setMessage(toggle("defaults", menu.allowDefaults()));
        publicButton.setMessage(toggle("public", menu.allowPublic()));

        boolean full = unlockedRows() >= MAX_ROWS;
        // The expand button needs a player with infinite materials or at least EXPAND_LEVELS
        // levels. A survival player at level 4 gets a disabled button and the levels_hint tooltip.
        boolean levelsReady = minecraft != null && minecraft.player != null
                && (minecraft.player.hasInfiniteMaterials() || minecraft.player.experienceLevel >= EXPAND_LEVELS);
        expandButton.active = canAct && !full && levelsReady;
        expandButton.setMessage(full ? text("full") : text("expand", EXPAND_LEVELS));
        // Tooltip priority is full first, then ready, then not enough levels.
        expandButton.setTooltip(Tooltip.create(full ? text("full_hint") : levelsReady
                ? text("expand_hint", EXPAND_LEVELS)
                : text("levels_hint", EXPAND_LEVELS)));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Rebuilds control state before drawing, since menu values can change while the screen is
        // open.
        refreshControls();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // The row hint appears only with nothing on the cursor and no filled slot hovered, so it
        // never overlaps an item tooltip.
        if (menu.getCarried().isEmpty() && (hoveredSlot == null || !hoveredSlot.hasItem())) {
            renderTemplateHint(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        int divider = leftPos + 176;
        graphics.fill(divider, topPos + 6, divider + 1, topPos + 211, 0xFF8B8B8B);
        // A one-pixel dark line and a one-pixel light line side by side form the divider.
        graphics.fill(divider + 1, topPos + 6, divider + 2, topPos + 211, 0xFFFFFFFF);

        // Coordinates are item positions inside the panel: storage at y 18 to 54, player inventory
        // at 134 to 170 and the hotbar at 192. slot() shifts each by -1 to frame it.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slot(graphics, 8 + column * 18, 18 + row * 18, true);
                slot(graphics, 8 + column * 18, 134 + row * 18, true);
            }
        }
        for (int column = 0; column < 9; column++) {
            slot(graphics, 8 + column * 18, 192, true);
        }

        for (int row = 0; row < MAX_ROWS; row++) {
            // Rows are 20 pixels apart, so the row at index 2 sits at y = 58, with price at x =
            // 204 and rings at x = 240.
            int y = 18 + row * 20;
            boolean unlocked = row < unlockedRows();
            slot(graphics, 204, y, unlocked);
            slot(graphics, 240, y, unlocked);
            int color = unlocked ? 0xFF626262 : 0xFF969696;
            graphics.drawString(font, Integer.toString(row + 1), leftPos + 186, topPos + y + 4, color, false);
            arrow(graphics, leftPos + 225, topPos + y + 6, color);
            if (!unlocked) {
                lock(graphics, leftPos + 268, topPos + y + 4);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawShort(graphics, title, 8, 6, 162, TEXT);
        drawShort(graphics, text("price"), 202, 6, 34, TEXT);
        drawShort(graphics, text("rings"), 239, 6, 63, TEXT);
        graphics.drawString(font, this.playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT, false);
        if (!menu.ownerView()) {
            // Visitors get read-only text in the area the owner's toggle buttons use.
            drawShort(graphics, toggle("foreign", menu.allowForeign()), 8, 80, 162, MUTED);
            drawShort(graphics, toggle("defaults", menu.allowDefaults()), 8, 94, 162, MUTED);
            drawShort(graphics, toggle("public", menu.allowPublic()), 8, 108, 162, MUTED);
        }
        drawShort(graphics, text("rows", unlockedRows(), MAX_ROWS), 181, 166, 121, TEXT);
        // Any non-zero value at index 5 of the synced data selects the active text.
        drawShort(graphics, text(menu.data.get(5) != 0 ? "merchant_active" : "merchant_idle"),
                181, 181, 121, MUTED);
        if (!menu.ownerView()) {
            // Drawn where the owner's expand button would be.
            drawShort(graphics, text("visitor"), 181, 142, 121, MUTED);
        }
    }

    private void renderTemplateHint(GuiGraphics graphics, int mouseX, int mouseY) {
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        for (int row = 0; row < MAX_ROWS; row++) {
            int slotY = 18 + row * 20;
            // Each row's hover band spans x 181 to 301 and 18 pixels starting one above the slot.
            // At panel point (245, 40) the band of the row at index 1 (37 to 54) matches, and an
            // unlocked row seen by the owner shows rings_hint, because 245 lies in 239 to 256.
            if (x >= 181 && x < 302 && y >= slotY - 1 && y < slotY + 17) {
                Component hint = row >= unlockedRows() ? text("locked_hint", EXPAND_LEVELS)
                        : !menu.ownerView() ? text("visitor_hint")
                        : x >= 239 && x < 257 ? text("rings_hint") : text("price_hint");
                // Wraps at 210 pixels and stops after the first matching row.
                graphics.renderTooltip(font, font.split(hint, 210), mouseX, mouseY);
                return;
            }
        }
    }

    private void drawShort(GuiGraphics graphics, Component component, int x, int y, int width, int color) {
        // Cuts the plain string to fit the pixel width with no ellipsis, and any text styling is
        // dropped.
        graphics.drawString(font, font.plainSubstrByWidth(component.getString(), width), x, y, color, false);
    }

    private void slot(GuiGraphics graphics, int x, int y, boolean unlocked) {
        // Draws an 18-pixel white square, then a 17-pixel dark one, then a 16-pixel inner fill.
        // This leaves dark top and left edges and light bottom and right edges, and locked slots
        // get a lighter inner fill.
        x += leftPos - 1;
        y += topPos - 1;
        graphics.fill(x, y, x + 18, y + 18, 0xFFFFFFFF);
        graphics.fill(x, y, x + 17, y + 17, 0xFF373737);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, unlocked ? 0xFF8B8B8B : 0xFFB4B4B4);
    }

    private static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        // Two overlapping dark rectangles inset by 2 give cut corners, then a light top and left
        // edge and a dark bottom and right edge are drawn inside.
        graphics.fill(x + 2, y, x + width - 2, y + height, 0xFF373737);
        graphics.fill(x, y + 2, x + width, y + height - 2, 0xFF373737);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0xFFC6C6C6);
        graphics.fill(x + 2, y + 2, x + width - 3, y + 3, 0xFFFFFFFF);
        graphics.fill(x + 2, y + 3, x + 3, y + height - 3, 0xFFFFFFFF);
        graphics.fill(x + 3, y + height - 3, x + width - 2, y + height - 2, 0xFF555555);
        graphics.fill(x + width - 3, y + 3, x + width - 2, y + height - 3, 0xFF555555);
    }

    private static void arrow(GuiGraphics graphics, int x, int y, int color) {
        // A 7-pixel shaft with a 5-pixel and a 3-pixel column near its right end forms a
        // right-pointing head.
        graphics.fill(x, y + 2, x + 7, y + 3, color);
        graphics.fill(x + 4, y, x + 5, y + 5, color);
        graphics.fill(x + 5, y + 1, x + 6, y + 4, color);
    }

    private static void lock(GuiGraphics graphics, int x, int y) {
        // A hollow 5 by 5 shackle sits on a 7 by 5 body with a one-pixel keyhole.
        graphics.fill(x + 1, y, x + 6, y + 5, 0xFF777777);
        graphics.fill(x + 2, y + 1, x + 5, y + 4, 0xFFC6C6C6);
        graphics.fill(x, y + 4, x + 7, y + 9, 0xFF777777);
        graphics.fill(x + 3, y + 6, x + 4, y + 8, 0xFFC6C6C6);
    }

    private int unlockedRows() {
        // Keeps at least one row unlocked and never more than MAX_ROWS, so rows() of 0 gives 1 and
        // 9 gives 6.
        return Math.clamp(menu.rows(), 1, MAX_ROWS);
    }

    private static Component toggle(String name, boolean enabled) {
        // The translated on or off text is passed as an argument of the option's own key.
        return text(name, text(enabled ? "on" : "off"));
    }

    private static Component text(String suffix, Object... arguments) {
        return Component.translatable(KEY + suffix, arguments);
    }
}
