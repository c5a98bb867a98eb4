/*
 * Draws a container screen for a menu that runs in one of two layouts, a crafting-only layout or a
 * storage layout, with every panel and slot frame painted from filled rectangles. The constructor
 * sizes the screen from the menu's mode and storage row count, and init adds a visibility toggle
 * button only in storage mode. renderBg reads the menu's crafting-only flag, crafting visibility,
 * crafting table count and surface panel types on each frame and picks a layout from them. Panel
 * offsets come from two fixed position tables, each with five entries.
 */
package com.soldarel.client;

import com.soldarel.content.SchoolDeskMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class SchoolDeskScreen extends AbstractContainerScreen<SchoolDeskMenu> {
    /**
     * Left and top offsets of the storage slot grid inside the screen; the storage frame, labels
     * and toggle button are all placed relative to this point.
     */
    private static final int STORAGE_X = 146;
    private static final int STORAGE_Y = 100;
    /**
     * Entry 0 is the main crafting panel; entries 1 to 4 are the side panels, indexed as panel + 1
     * in renderCraftingOnlyBg.
     */
    private static final int[][] CRAFTING_ONLY_PANEL_POSITIONS = {{135, 44}, {0, 18}, {270, 18}, {0, 132}, {270, 132}};
    /**
     * One position per crafting table in storage mode, so craftingTableCount must not exceed five
     * or the lookup in renderBg goes out of bounds.
     */
    private static final int[][] STORAGE_MODE_PANEL_POSITIONS = {{8, 18}, {166, 8}, {316, 18}, {8, 132}, {316, 132}};
    private Button toggleCraftingButton;

    public SchoolDeskScreen(SchoolDeskMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 446;
        // Storage height grows with the row count but never drops below 248: three rows give 100 +
        // 54 + 86 = 240, raised to 248, while six rows give 294.
        this.imageHeight = menu.isCraftingOnly() ? 220 : Math.max(248, STORAGE_Y + menu.storageRows() * 18 + 86);
        // The -10000 offsets put the inventory label far outside the screen in crafting-only mode,
        // so it is never seen.
        this.inventoryLabelX = menu.isCraftingOnly() ? -10000 : STORAGE_X;
        // Places the inventory label 3 pixels below the last storage row, e.g. 100 + 3 * 18 + 3 =
        // 157 for three rows.
        this.inventoryLabelY = menu.isCraftingOnly() ? -10000 : STORAGE_Y + menu.storageRows() * 18 + 3;
    }

    @Override
    protected void init() {
        super.init();
        // Set after super.init so the value is in place for this mode whenever the screen
        // initialises again, for example on resize.
        this.titleLabelX = this.menu.isCraftingOnly() ? -10000 : STORAGE_X;
        if (!this.menu.isCraftingOnly()) {
            // The click handler flips the menu's crafting visibility and then reads it back for
            // the new label, so the text always matches the state renderBg will use.
            this.toggleCraftingButton = this.addRenderableWidget(Button.builder(this.toggleText(), button -> {
                this.menu.setCraftingVisible(!this.menu.isCraftingVisible());
                button.setMessage(this.toggleText());
            }).bounds(this.leftPos + STORAGE_X + 112, this.topPos + STORAGE_Y - 24, 50, 18).build());
        }
    }

    /**
     * Picks the hide label while crafting panels are shown and the show label while they are
     * hidden.
     */
    private Component toggleText() {
        return Component.translatable(this.menu.isCraftingVisible()
                ? "gui.soldarel.school_desk.hide_crafting"
                : "gui.soldarel.school_desk.show_crafting");
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        if (this.menu.isCraftingOnly()) {
            this.renderCraftingOnlyBg(graphics, x, y);
            return;
        }

        int rows = this.menu.storageRows();
        // The player inventory starts 14 pixels below the last storage row, e.g. 100 + 54 + 14 =
        // 168 for three rows.
        int playerInventoryY = STORAGE_Y + rows * 18 + 14;
        // The two fills form a 1-pixel border: the outer grey rectangle, then a lighter one inset
        // by one pixel, reaching down to the bottom of the screen image.
        graphics.fill(x + STORAGE_X - 8, y + STORAGE_Y - 28, x + STORAGE_X + 170, y + this.imageHeight, 0xFFC6C6C6);
        graphics.fill(x + STORAGE_X - 7, y + STORAGE_Y - 27, x + STORAGE_X + 169, y + this.imageHeight - 1, 0xFFE0E0E0);

        // Grids start one pixel up and left of each slot because drawSlot frames an 18-pixel
        // square around the 16-pixel item area.
        drawSlotGrid(graphics, x + STORAGE_X - 1, y + STORAGE_Y - 1, 9, rows);
        drawSlotGrid(graphics, x + STORAGE_X - 1, y + playerInventoryY - 1, 9, 3);
        // The hotbar grid sits 58 pixels below the top of the main inventory grid, with the
        // one-pixel frame offset applied.
        drawSlotGrid(graphics, x + STORAGE_X - 1, y + playerInventoryY + 57, 9, 1);

        if (this.menu.isCraftingVisible()) {
            for (int table = 0; table < this.menu.craftingTableCount(); table++) {
                int panelX = x + STORAGE_MODE_PANEL_POSITIONS[table][0];
                int panelY = y + STORAGE_MODE_PANEL_POSITIONS[table][1];
                graphics.fill(panelX, panelY, panelX + 122, panelY + 86, 0xFFC6C6C6);
                graphics.fill(panelX + 1, panelY + 1, panelX + 121, panelY + 85, 0xFFE0E0E0);
                drawSlotGrid(graphics, panelX + 37, panelY + 16, 3, 3);
                drawSlot(graphics, panelX + 99, panelY + 34);
                // The two grey fills form the arrow that points from the 3x3 grid to the result
                // slot.
                graphics.fill(panelX + 84, panelY + 42, panelX + 94, panelY + 44, 0xFF8B8B8B);
                graphics.fill(panelX + 92, panelY + 38, panelX + 97, panelY + 48, 0xFF8B8B8B);
                graphics.drawString(this.font, Component.translatable("container.crafting"), panelX + 42, panelY + 5, 0x404040, false);
            }
        }
    }

    private void renderCraftingOnlyBg(GuiGraphics graphics, int x, int y) {
        int mainX = x + CRAFTING_ONLY_PANEL_POSITIONS[0][0];
        int mainY = y + CRAFTING_ONLY_PANEL_POSITIONS[0][1];
        drawPanel(graphics, mainX, mainY, 176, 166);
        drawCraftingPanelContent(graphics, mainX, mainY);
        drawSlotGrid(graphics, mainX + 7, mainY + 83, 9, 3);
        drawSlotGrid(graphics, mainX + 7, mainY + 141, 9, 1);
        // The first crafting table is the main panel, so only the rest fill side panels; with
        // three tables, side panels 0 and 1 show crafting grids and panels 2 and 3 fall back to
        // their surface type.
        int extraCraftingTables = Math.max(0, this.menu.craftingTableCount() - 1);
        for (int panel = 0; panel < 4; panel++) {
            int panelX = x + CRAFTING_ONLY_PANEL_POSITIONS[panel + 1][0];
            int panelY = y + CRAFTING_ONLY_PANEL_POSITIONS[panel + 1][1];
            int type = this.menu.surfacePanelType(panel);
            if (panel < extraCraftingTables) {
                drawPanel(graphics, panelX, panelY, 122, 86);
                drawCraftingPanelContent(graphics, panelX, panelY);
            } else if (type > 0) {
                drawSurfacePanel(graphics, panelX, panelY, type);
            }
        }
    }

    /**
     * Type 3 draws a wider three-row panel titled with the chest key; types 1 and 2 draw the
     * furnace and brewing layouts on a 122 by 86 panel; any other positive type gets a bare panel.
     */
    private void drawSurfacePanel(GuiGraphics graphics, int x, int y, int type) {
        if (type == 3) {
            drawPanel(graphics, x, y, 176, 78);
            drawSlotGrid(graphics, x + 7, y + 16, 9, 3);
            graphics.drawString(this.font, Component.translatable("container.chest"), x + 7, y + 5, 0x404040, false);
            return;
        }

        drawPanel(graphics, x, y, 122, 86);
        if (type == 1) {
            drawSlot(graphics, x + 26, y + 35);
            drawSlot(graphics, x + 62, y + 35);
            drawSlot(graphics, x + 116, y + 35);
            graphics.fill(x + 49, y + 43, x + 58, y + 45, 0xFF8B8B8B);
            graphics.fill(x + 97, y + 43, x + 108, y + 45, 0xFF8B8B8B);
            graphics.fill(x + 106, y + 39, x + 111, y + 49, 0xFF8B8B8B);
            graphics.drawString(this.font, Component.translatable("container.furnace"), x + 24, y + 5, 0x404040, false);
        } else if (type == 2) {
            drawSlot(graphics, x + 39, y + 48);
            drawSlot(graphics, x + 62, y + 55);
            drawSlot(graphics, x + 85, y + 48);
            drawSlot(graphics, x + 62, y + 14);
            drawSlot(graphics, x + 16, y + 14);
            graphics.drawString(this.font, Component.translatable("container.brewing"), x + 36, y + 5, 0x404040, false);
        }
    }

    private void drawCraftingPanelContent(GuiGraphics graphics, int x, int y) {
        drawSlotGrid(graphics, x + 38, y + 17, 3, 3);
        drawSlot(graphics, x + 100, y + 35);
        graphics.fill(x + 85, y + 43, x + 95, y + 45, 0xFF8B8B8B);
        graphics.fill(x + 93, y + 39, x + 98, y + 49, 0xFF8B8B8B);
        graphics.drawString(this.font, Component.translatable("container.crafting"), x + 40, y + 5, 0x404040, false);
    }

    /**
     * Paints a bevelled box: grey outer edge, light fill, white highlight along the top and left,
     * and dark shade along the bottom and right.
     */
    private static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFFC6C6C6);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFFE0E0E0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, 0xFFFFFFFF);
        graphics.fill(x + 1, y + 1, x + 2, y + height - 1, 0xFFFFFFFF);
        graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, 0xFF8B8B8B);
        graphics.fill(x + width - 2, y + 1, x + width - 1, y + height - 1, 0xFF8B8B8B);
    }

    private static void drawSlotGrid(GuiGraphics graphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                drawSlot(graphics, x + column * 18, y + row * 18);
            }
        }
    }

    /**
     * The dark square, white inset and grey fill starting one pixel further in leave a white line
     * only on the top and left inner edges, giving the slot a sunken look.
     */
    private static void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 18, y + 18, 0xFF8B8B8B);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFFFFFFFF);
        graphics.fill(x + 2, y + 2, x + 17, y + 17, 0xFFB8B8B8);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after super.render so they appear on top of the slots and widgets.
        this.renderTooltip(graphics, mouseX, mouseY);
    }
}
