/*
 * Client screen for the snack cart menu, drawn only with filled rectangles and translated text,
 * without a texture. The left half holds a three-row slot grid, the player inventory and hotbar,
 * and two toggle buttons. The right half holds the two sign rows, each made of a price slot, an
 * arrow and a food slot. Owner status and toggle state are read from the menu on every frame, and
 * the buttons only send button ids 2 and 3 through the game mode's inventory button click.
 */
package com.soldarel.client.snackcart;

import com.soldarel.content.snackcart.SnackCartMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class SnackCartScreen extends AbstractContainerScreen<SnackCartMenu> {
    private static final int WIDTH = 310;
    private static final int HEIGHT = 218;
    private static final String KEY = "gui.soldarel.snackcart.";

    private Button publicButton;
    private Button defaultsButton;

    public SnackCartScreen(SnackCartMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Panel size used by renderBg and for centring through leftPos and topPos.
        imageWidth = WIDTH;
        imageHeight = HEIGHT;
        inventoryLabelX = 8;
        inventoryLabelY = 123;
    }

    @Override
    protected void init() {
        super.init();
        // Buttons are built in init because leftPos and topPos are set by super.init(). Ids 2 and
        // 3 are the values sent as the button click.
        defaultsButton = control(8, 80, 162, 2, "defaults_hint");
        publicButton = control(8, 102, 162, 3, "public_hint");
        refreshControls();
    }

    private Button control(int localX, int localY, int width, int action, String tooltip) {
        Button button = Button.builder(Component.empty(), pressed -> {
            // Checked again on press, since ownership or player state can change between frames.
            if (canEdit() && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
            }
        }).bounds(leftPos + localX, topPos + localY, width, 18).build();
        button.setTooltip(Tooltip.create(text(tooltip)));
        return addRenderableWidget(button);
    }

    private boolean canEdit() {
        return menu.ownerView() && minecraft != null && minecraft.player != null
                && minecraft.player.isAlive() && !minecraft.player.isSpectator();
    }

    private void refreshControls() {
        // Visitors get no buttons; renderLabels writes the same toggle texts as plain lines
        // instead.
        publicButton.visible = defaultsButton.visible = menu.ownerView();
        publicButton.active = defaultsButton.active = canEdit();
        publicButton.setMessage(toggle("public", menu.allowPublic()));
        defaultsButton.setMessage(toggle("defaults", menu.allowDefaults()));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Refreshing every frame keeps the labels and enabled state in step with the menu's synced
        // data.
        refreshControls();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // Item tooltips take priority: no sign hint appears while something is carried or a filled
        // slot is hovered.
        if (!menu.getCarried().isEmpty() || hoveredSlot != null && hoveredSlot.hasItem()) {
            return;
        }

        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        for (int row = 0; row < 2; row++) {
            // Row 0 covers local y 17 to 34 and row 1 covers y 37 to 54, both over x 181 to 301. A
            // mouse at local (245, 40) hits row 1 inside the food range, so an owner sees
            // food_hint.
            if (x < 181 || x >= 302 || y < 17 + row * 20 || y >= 35 + row * 20) {
                continue;
            }
            Component hint = !menu.ownerView() ? text("visitor_hint")
                    : x >= 239 && x < 257 ? text("food_hint") : text("price_hint");
            graphics.renderTooltip(font, font.split(hint, 210), mouseX, mouseY);
            return;
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        // Two overlapping dark rectangles form an outline with clipped corners. A light fill,
        // white top-left edges and grey bottom-right edges then give the raised bevel.
        graphics.fill(left + 2, top, left + WIDTH - 2, top + HEIGHT, 0xFF373737);
        graphics.fill(left, top + 2, left + WIDTH, top + HEIGHT - 2, 0xFF373737);
        graphics.fill(left + 2, top + 2, left + WIDTH - 2, top + HEIGHT - 2, 0xFFC6C6C6);
        graphics.fill(left + 2, top + 2, left + WIDTH - 3, top + 3, 0xFFFFFFFF);
        graphics.fill(left + 2, top + 3, left + 3, top + HEIGHT - 3, 0xFFFFFFFF);
        graphics.fill(left + 3, top + HEIGHT - 3, left + WIDTH - 2, top + HEIGHT - 2, 0xFF555555);
        graphics.fill(left + WIDTH - 3, top + 3, left + WIDTH - 2, top + HEIGHT - 3, 0xFF555555);

        // Dark and white one-pixel lines split the inventory side from the sign side.
        graphics.fill(left + 176, top + 6, left + 177, top + 211, 0xFF8B8B8B);
        graphics.fill(left + 177, top + 6, left + 178, top + 211, 0xFFFFFFFF);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slot(graphics, 8 + column * 18, 18 + row * 18);
                slot(graphics, 8 + column * 18, 134 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            slot(graphics, 8 + column * 18, 192);
        }

        for (int slot = 0; slot < 2; slot++) {
            int y = 18 + slot * 20;
            slot(graphics, 204, y);
            slot(graphics, 240, y);
            graphics.drawString(font, Integer.toString(slot + 1), left + 186, top + y + 4, 0xFF626262, false);
            graphics.drawString(font, "\u2192", left + 225, top + y + 4, 0xFF626262, false);
        }
    }

    private void slot(GuiGraphics graphics, int x, int y) {
        // Positions are panel-relative and shifted one pixel up and left, so a 16 pixel item at
        // (x, y) sits inside the 18 pixel frame.
        x += leftPos - 1;
        y += topPos - 1;
        graphics.fill(x, y, x + 18, y + 18, 0xFFFFFFFF);
        graphics.fill(x, y, x + 17, y + 17, 0xFF373737);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFF8B8B8B);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are panel-relative, and each line is cut to its given width to stay
        // inside its column.
        line(graphics, title, 8, 6, 162, 0xFF404040);
        line(graphics, text("price"), 202, 6, 34, 0xFF404040);
        line(graphics, text("food"), 239, 6, 63, 0xFF404040);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);

        if (!menu.ownerView()) {
            line(graphics, toggle("defaults", menu.allowDefaults()), 8, 84, 162, 0xFF626262);
            line(graphics, toggle("public", menu.allowPublic()), 8, 106, 162, 0xFF626262);
        }
        line(graphics, text("two_offers"), 183, 66, 119, 0xFF404040);
        // Because of the break, only the first wrapped line of the hint is drawn.
        for (var line : font.split(text(menu.ownerView() ? "food_hint" : "visitor_hint"), 115)) {
            graphics.drawString(font, line, 183, 82, 0xFF626262, false);
            break;
        }
        // Any nonzero value at menu data index 5 picks the active vendor text.
        line(graphics, text(menu.data.get(5) != 0 ? "vendor_active" : "vendor_idle"), 183, 166, 119, 0xFF626262);
        if (!menu.ownerView()) {
            line(graphics, text("visitor"), 183, 181, 119, 0xFF626262);
        }
    }

    private void line(GuiGraphics graphics, Component component, int x, int y, int width, int color) {
        // plainSubstrByWidth works on the plain string, so any styling from the component is
        // dropped.
        graphics.drawString(font, font.plainSubstrByWidth(component.getString(), width), x, y, color, false);
    }

    private static Component toggle(String key, boolean enabled) {
        // The on or off word is itself translated and passed as the argument to the toggle key.
        return text(key, text(enabled ? "on" : "off"));
    }

    private static Component text(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }
}
