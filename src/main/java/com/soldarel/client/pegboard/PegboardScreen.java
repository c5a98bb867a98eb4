/*
 * Implements the client screen for a square bead pegboard, drawing a zoomable canvas, a bead
 * palette with counts, a pen queue and a list of colours still missing from a reference. Mouse and
 * key input becomes numbered actions sent to the server through `PegboardPayloads.Action`, each
 * stamped with `sequence`. The screen reads the menu's synced fields and treats
 * `acknowledgedSequence` as the server's reply. It uses that reply to show a bead as already taken
 * during a drag and to cancel a drag the server did not reserve. `init` must size the panel before
 * `super.init()` places it, and `renderBg` re-fits the canvas whenever the board size changes.
 * Each custom GLFW cursor created here is destroyed by `restoreCursor` before a new one is made
 * and when the screen closes.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadPalette;
import com.soldarel.content.pegboard.PegboardCanvas;
import com.soldarel.content.pegboard.PegboardContent;
import com.soldarel.content.pegboard.PegboardMenu;
import com.soldarel.network.PegboardPayloads;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.system.MemoryUtil;

public final class PegboardScreen extends AbstractContainerScreen<PegboardMenu> {
    private static final ResourceLocation CONTAINER_TEXTURE = ResourceLocation.withDefaultNamespace("textures/gui/container/crafting_table.png");
    /**
     * Palette colour being dragged, or -1 when no drag is active; most checks test `>= 0`, while
     * `activeColor` tests it with `BeadPalette.valid`.
     */
    private int dragColor = -1;
    /**
     * Stamp sent with every action; it is raised to one past `max(sequence, acknowledgedSequence)`
     * before a drag or pen action, so it stays ahead of what the server has acknowledged.
     */
    private int sequence;
    /**
     * Pixel size of one board cell, never below 1; `fit` sets it and scrolling over the canvas
     * changes it.
     */
    private int cell = 1;
    /**
     * Side length in pixels of the square canvas viewport, set in `init`.
     */
    private int view;
    /**
     * Offset of the board's top-left corner inside the viewport; it is negative when the board is
     * zoomed larger than the viewport.
     */
    private int panX;
    private int panY;
    /**
     * -1 forces `renderBg` to call `fit` on the next frame, because no real board size equals it.
     */
    private int previousSize = -1;
    private final PegboardCanvasTexture canvasTexture = new PegboardCanvasTexture();
    private final PegboardReferenceGuide referenceGuide = new PegboardReferenceGuide();
    /**
     * Height in pixels of one row in the missing-colours list; the row layout, hit testing and
     * scrollbar all use it.
     */
    private static final int REFERENCE_ROW = 11;
    private static final int CYAN = 0xFF00FFFF;
    private int referenceScroll;
    private int referenceActiveColor = -1;
    /**
     * GLFW cursor handle, 0 when no custom cursor exists.
     */
    private long cursor;
    private boolean panning;
    private boolean penSelected;
    private boolean leftDown;
    private boolean showRulers = true;
    /**
     * Remembers that Alt is held, so key repeats do not toggle the rulers again and again.
     */
    private boolean altDown;
    /**
     * Last known mouse position; `usePen` reads it from `containerTick`, which has no mouse
     * coordinates of its own.
     */
    private double pointerX;
    private double pointerY;
    private int repeatTicks;
    /**
     * A drag colour wins; otherwise the first queued pen bead counts, but only while the pen tool
     * is selected. It returns -1 when neither applies.
     */
    private int activeColor() {
        if (BeadPalette.valid(dragColor)) {
            return dragColor;
        }
        return penSelected && menu.pen.length > 0 && BeadPalette.valid(menu.pen[0]) ? menu.pen[0] : -1;
    }

    private int referenceY() {
        return topPos + 111;
    }

    /**
     * Rows that fit in the reference list, at least 1; for example an `imageHeight` of 358 gives
     * (358-223)/11 = 12 rows.
     */
    private int referenceRows() {
        return Math.max(1, (imageHeight - 223) / REFERENCE_ROW);
    }

    /**
     * Adds 2 pixels for the inset border; 12 rows give 12*11+2 = 134.
     */
    private int referenceHeight() {
        return referenceRows() * REFERENCE_ROW + 2;
    }

    /**
     * Hit test for the 56-pixel-wide list below the tool buttons; it is false whenever the guide
     * has no reference.
     */
    private boolean referenceAt(double x, double y) {
        return referenceGuide.hasReference()
                && x >= toolsX() && x < toolsX() + 56
                && y >= referenceY() && y < referenceY() + referenceHeight();
    }

    /**
     * Brings the guide up to date with the menu and keeps `referenceScroll` valid; both scrolling
     * and rendering call it first.
     */
    private void refreshReference() {
        boolean changed = referenceGuide.update(menu);
        // A new reference starts the list at the top again.
        if (changed) {
            referenceScroll = 0;
        }

        int active = activeColor();
        // Scrolls only when something changed, so manual scrolling is not undone on every frame.
        if (changed || active != referenceActiveColor) {
            referenceActiveColor = active;
            List<PegboardReferenceGuide.Missing> rows = referenceGuide.missing();
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).color() == active) {
                    // Scrolls the smallest amount that shows the active colour's row: with 12
                    // visible rows and the row at index 15, a scroll of 0 becomes 15-12+1 = 4,
                    // showing rows 4 to 15.
                    if (i < referenceScroll) {
                        referenceScroll = i;
                    } else if (i >= referenceScroll + referenceRows()) {
                        referenceScroll = i - referenceRows() + 1;
                    }
                    break;
                }
            }
        }
        // Clamps the scroll to 0..(rows - visible); when all rows fit, the upper bound is 0.
        referenceScroll = Math.max(0, Math.min(referenceScroll, Math.max(0, referenceGuide.missing().size() - referenceRows())));
    }

    /**
     * Tool buttons, the next-bead readout and the reference list share this column, 64 pixels in
     * from the right edge.
     */
    private int toolsX() {
        return leftPos + imageWidth - 64;
    }

    private int canvasX() {
        return leftPos + 112;
    }

    private int canvasY() {
        return topPos + 25;
    }

    private int paletteColumns() {
        return PegboardCanvas.boxColumns(menu.colors.length);
    }

    private int paletteRows() {
        return PegboardCanvas.boxRows(menu.colors.length);
    }

    /**
     * Integer division, so slots may leave a few pixels of the 96-pixel palette unused; 8 columns
     * would give 12-pixel slots.
     */
    private int paletteWidth() {
        return 96 / paletteColumns();
    }

    /**
     * A 48-colour palette shares the height among its rows within 10..20 pixels; any other palette
     * divides by 6 within 14..20. For example, a height of 358 gives (358-123)/6 = 39, which is
     * capped to 20.
     */
    private int paletteRow() {
        return menu.colors.length == 48
                ? Math.max(10, Math.min(20, (imageHeight - 134) / paletteRows()))
                : Math.max(14, Math.min(20, (imageHeight - 123) / 6));
    }


    public PegboardScreen(final PegboardMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
        // Moves the inventory label to the panel's left margin.
        this.inventoryLabelX = 8;
    }

    /**
     * `init` runs again whenever the window is resized, so any live drag, pen hold and cursor are
     * dropped first.
     */
    @Override
    protected void init() {
        cancelDrag();
        restoreCursor();
        leftDown = false;
        // The panel is capped at 430x358 and shrinks to the window size minus 4. The size is set
        // before `super.init()`, which centres the panel from `imageWidth` and `imageHeight`.
        imageWidth = Math.min(430, width - 4);
        imageHeight = Math.min(358, height - 4);
        super.init();
        // The viewport must fit beside the palette and tools and above the inventory; a 430x358
        // panel gives min(246, 224) = 224.
        view = Math.max(16, Math.min(imageWidth - 184, imageHeight - 134));
        this.inventoryLabelY = imageHeight - 94;
        menu.layoutInventory(imageWidth, imageHeight);
        // Forces a fresh `fit` because `view` may have changed.
        this.previousSize = -1;
        // Starts from the tool state stored in the menu.
        penSelected = menu.penTool;
        BeadToolButton.reloadPen();
        // The left button is the hand tool and the right one is the pen; the suppliers mark which
        // one is selected.
        addRenderableWidget(new BeadToolButton(toolsX(), this.topPos + 25, false, () -> !penSelected, () -> selectTool(false)));
        addRenderableWidget(new BeadToolButton(toolsX() + 28, this.topPos + 25, true, () -> penSelected, () -> selectTool(true)));
        // Runs after `penSelected` is set, so the cursor image and hotspot match the tool.
        createCursor();
    }

    /**
     * Picks the largest whole cell size that fits and centres the board. For example, a 224-pixel
     * view and a 29-cell board give cell 7 and a 203-pixel board, so the pan is (224-203)/2 = 10
     * on both axes.
     */
    private void fit() {
        this.cell = Math.max(1, this.view / Math.max(1, this.menu.size));
        this.panX = (this.view - this.cell * this.menu.size) / 2;
        this.panY = this.panX;
        this.previousSize = this.menu.size;
    }

    /**
     * Maps a point to a palette index, row * columns + column, relative to the palette origin at
     * (8, 25) in the panel. It returns -1 when there is no box or the point is outside the
     * palette. With 12-pixel slots and 20-pixel rows, the offset (30, 45) gives row 2, column 2.
     */
    private int paletteAt(double mouseX, double mouseY) {
        if (!menu.box) {
            return -1;
        }
        int x = (int) mouseX - leftPos - 8;
        int y = (int) mouseY - topPos - 25;
        if (x < 0 || x >= 96 || y < 0 || y >= paletteRow() * paletteRows()) {
            return -1;
        }
        return y / paletteRow() * paletteColumns() + x / paletteWidth();
    }

    /**
     * Returns the board cell under a point, or {-1, -1} outside the viewport or outside the board.
     * `floor` keeps points left of or above a centred board negative, where truncation would turn
     * them into cell 0. For example, with pan 10 and cell 7, an offset of 24 gives (24-10)/7 =
     * cell 2.
     */
    private int[] cellAt(double mouseX, double mouseY) {
        if (this.menu.size <= 0 || mouseX < this.canvasX() || mouseY < this.canvasY()
                || mouseX >= this.canvasX() + this.view || mouseY >= this.canvasY() + this.view) {
            return new int[]{-1, -1};
        }
        int x = (int) Math.floor((mouseX - this.canvasX() - this.panX) / (double) this.cell);
        int y = (int) Math.floor((mouseY - this.canvasY() - this.panY) / (double) this.cell);
        return x >= 0 && y >= 0 && x < this.menu.size && y < this.menu.size ? new int[]{x, y} : new int[]{-1, -1};
    }

    /**
     * A cell accepts a bead only when a box is present, the board is neither covered by paper nor
     * busy, and the pixel is 0. The index is computed first but read only after the bounds checks,
     * so {-1, -1} is safe to pass.
     */
    private boolean legal(int[] coordinate) {
        int index = coordinate[1] * this.menu.size + coordinate[0];
        return this.menu.box && !this.menu.paper && !this.menu.busy
                && coordinate[0] >= 0 && coordinate[1] >= 0 && index < this.menu.pixels.length
                && this.menu.pixels[index] == 0;
    }

    /**
     * Returns the index in `menu.slots` of an active slot holding an empty bag under the point,
     * using a 16x16 hit box, or -1.
     */
    private int emptyBagAt(double mouseX, double mouseY) {
        for (int i = 0; i < this.menu.slots.size(); i++) {
            Slot slot = this.menu.slots.get(i);
            if (slot.isActive() && slot.getItem().is(PegboardContent.EMPTY_BAG.get())
                    && mouseX >= this.leftPos + slot.x && mouseX < this.leftPos + slot.x + 16
                    && mouseY >= this.topPos + slot.y && mouseY < this.topPos + slot.y + 16) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the current `sequence` unchanged; nothing is sent while there is no connection.
     */
    private void send(int action, int x, int y) {
        if (this.minecraft != null && this.minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new PegboardPayloads.Action(this.menu.containerId, action, this.sequence, x, y));
        }
    }

    /**
     * Pen actions each get a fresh sequence number.
     */
    private void penSend(int action, int x, int y) {
        this.sequence = Math.max(this.sequence, this.menu.acknowledgedSequence) + 1;
        this.send(action, x, y);
    }

    /**
     * Any drag or pen hold is dropped before the switch. The server is told which tool is chosen,
     * and the cursor is rebuilt for it.
     */
    private void selectTool(boolean pen) {
        cancelDrag();
        leftDown = false;
        penSelected = pen;
        penSend(5, pen ? 1 : 0, 0);
        restoreCursor();
        createCursor();
    }

    /**
     * Runs on a left click and then every second tick while the button is held. It does nothing
     * while the player carries an item. Over the palette it queues that colour, up to 36 beads and
     * only if the colour is in stock; over the board it places the first queued bead on an empty
     * legal cell.
     */
    private void usePen() {
        if (!penSelected || !menu.box || menu.paper || menu.busy || !menu.getCarried().isEmpty()) {
            return;
        }
        int palette = paletteAt(pointerX, pointerY);
        if (palette >= 0) {
            if (menu.pen.length < 36 && menu.counts[palette] > 0 && BeadPalette.valid(menu.colors[palette])) {
                penSend(6, menu.colors[palette], 0);
            }
            return;
        }
        int[] coordinate = cellAt(pointerX, pointerY);
        if (menu.pen.length > 0 && legal(coordinate)) {
            penSend(7, coordinate[0], coordinate[1]);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        pointerX = mouseX;
        pointerY = mouseY;
        // The 54x26 area holding both tool buttons goes straight to the widgets, so a tool can be
        // chosen whatever state is active.
        if (button == 0 && mouseX >= toolsX() && mouseX < toolsX() + 54
                && mouseY >= topPos + 25 && mouseY < topPos + 51) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (penSelected) {
            // With the pen selected, a right click ends any hold and sends action 8 wherever the
            // mouse is.
            if (button == 1) {
                leftDown = false;
                penSend(8, 0, 0);
                return true;
            }
            // Starts a pen hold only over the palette or the board; other clicks fall through to
            // normal handling.
            if (button == 0 && (paletteAt(mouseX, mouseY) >= 0 || cellAt(mouseX, mouseY)[0] >= 0)) {
                leftDown = true;
                repeatTicks = 0;
                usePen();
                return true;
            }
        }
        // Swallows clicks while a drag is in progress.
        if (this.dragColor >= 0) {
            return true;
        }
        int palette = this.paletteAt(mouseX, mouseY);
        if (button == 0 && palette >= 0) {
            int color = this.menu.colors[palette];
            if (BeadPalette.valid(color) && this.menu.counts[palette] > 0 && this.menu.size > 0
                    && !this.menu.paper && !this.menu.busy && this.menu.getCarried().isEmpty()) {
                // Bumping the sequence before sending lets `renderBg` show the count one lower
                // until the server acknowledges, and lets `containerTick` notice a rejected pick.
                this.sequence = Math.max(this.sequence, this.menu.acknowledgedSequence) + 1;
                this.dragColor = color;
                this.send(0, color, 0);
            }
            // Consumes any left click on the palette, even when the pick is refused.
            return true;
        }

        int[] coordinate = this.cellAt(mouseX, mouseY);
        // Right-click on a board cell sends action 3 with the cell; middle-click on the board
        // starts panning.
        if (button == 1 && coordinate[0] >= 0) {
            this.send(3, coordinate[0], coordinate[1]);
            return true;
        }
        if (button == 2 && coordinate[0] >= 0) {
            this.panning = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        pointerX = mouseX;
        pointerY = mouseY;
        // Holding the pen does no drag-painting here; `containerTick` repeats the placement
        // instead.
        if (penSelected && button == 0 && leftDown) {
            return true;
        }
        if (this.dragColor >= 0) {
            return true;
        }
        if (button == 2 && this.panning) {
            // Deltas are cut to whole pixels, then kept inside the allowed range.
            this.panX += (int) deltaX;
            this.panY += (int) deltaY;
            this.clampPan();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The end of a pen hold is checked first, so releasing the left button never also drops a
        // dragged bead.
        if (button == 0 && leftDown) {
            leftDown = false;
            return true;
        }
        if (button == 2 && this.panning) {
            this.panning = false;
            return true;
        }
        if (button == 0 && this.dragColor >= 0) {
            int[] coordinate = this.cellAt(mouseX, mouseY);
            int bagSlot = this.emptyBagAt(mouseX, mouseY);
            // An empty bag under the cursor takes priority over the board. When neither target
            // applies, action 2 is sent, and the local drag ends in every case.
            if (bagSlot >= 0) {
                this.send(4, bagSlot, 0);
            } else if (this.legal(coordinate)) {
                this.send(1, coordinate[0], coordinate[1]);
            } else {
                this.send(2, -1, -1);
            }
            this.dragColor = -1;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The guide is refreshed first, so the row count and scroll bounds are current before they
        // are used.
        refreshReference();
        if (referenceAt(mouseX, mouseY)) {
            if (scrollY != 0.0) {
                // One row per notch: scrolling up moves toward the top, clamped to 0..(rows -
                // visible).
                referenceScroll = Math.max(0, Math.min(Math.max(0, referenceGuide.missing().size() - referenceRows()),
                        referenceScroll + (scrollY > 0.0 ? -1 : 1)));
            }
            return true;
        }
        if (mouseX >= this.canvasX() && mouseX < this.canvasX() + this.view
                && mouseY >= this.canvasY() && mouseY < this.canvasY() + this.view && this.menu.size > 0) {
            // A purely horizontal scroll over the canvas is consumed without zooming.
            if (scrollY == 0.0) {
                return true;
            }
            int oldCell = this.cell;
            int fitCell = Math.max(1, this.view / this.menu.size);
            // Each notch changes the cell size by 1 pixel, between the fit size and 24.
            this.cell = Math.max(fitCell, Math.min(24, this.cell + (scrollY > 0.0 ? 1 : -1)));
            // Keeps the board point under the cursor fixed while zooming. With offset 100, pan 10
            // and cell 7 becoming 8, the pan is 100 - 90*8/7 = 100 - 102 = -2.
            this.panX = (int) (mouseX - this.canvasX() - (mouseX - this.canvasX() - this.panX) * this.cell / oldCell);
            this.panY = (int) (mouseY - this.canvasY() - (mouseY - this.canvasY() - this.panY) * this.cell / oldCell);
            this.clampPan();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * A board that fits the viewport stays centred. A larger one is kept between `view -
     * canvasSize` and 0, so no gap opens at either edge; a 232-pixel board in a 224-pixel view
     * allows pans from -8 to 0.
     */
    private void clampPan() {
        int canvasSize = this.menu.size * this.cell;
        this.panX = canvasSize <= this.view ? (this.view - canvasSize) / 2
                : Math.max(this.view - canvasSize, Math.min(0, this.panX));
        this.panY = canvasSize <= this.view ? (this.view - canvasSize) / 2
                : Math.max(this.view - canvasSize, Math.min(0, this.panY));
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Alt toggles the rulers once per press; `altDown` stops key repeats from toggling again.
        // The key is consumed either way.
        if (key == GLFW.GLFW_KEY_RIGHT_ALT || key == GLFW.GLFW_KEY_LEFT_ALT) {
            if (!altDown) {
                showRulers = !showRulers;
            }
            altDown = true;
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_RIGHT_ALT || key == GLFW.GLFW_KEY_LEFT_ALT) {
            altDown = false;
            return true;
        }
        return super.keyReleased(key, scanCode, modifiers);
    }

    /**
     * The label step doubles until labels are at least 18 pixels apart or the step reaches the
     * board size. For example, with cell 7 the step goes 1, 2, 4, giving 28-pixel spacing. A tick
     * is drawn for every cell once cells are 4 pixels or larger, and the labels are 1-based.
     */
    private void drawRulers(GuiGraphics graphics) {
        if (!showRulers || menu.size <= 0) {
            return;
        }
        int left = canvasX();
        int top = canvasY();
        int step = 1;
        while (step * cell < 18 && step < menu.size) {
            step *= 2;
        }
        graphics.fill(left, top - 10, left + view, top - 1, 0xFFC6_C6C6);
        graphics.fill(left - 9, top, left - 1, top + view, 0xFFC6_C6C6);
        // Clips to the ruler strip, so ticks and labels for cells panned out of view are hidden.
        graphics.enableScissor(left, top - 10, left + view, top);
        for (int i = 0; i < menu.size; i++) {
            int position = left + panX + i * cell;
            if (cell >= 4 || i % step == 0) {
                graphics.fill(position, top - 3, position + 1, top - 1, 0xFF55_5555);
            }
            if (i % step == 0) {
                rulerText(graphics, Integer.toString(i + 1), position + cell / 2.0F, top - 10, true);
            }
        }
        graphics.disableScissor();
        graphics.enableScissor(left - 10, top, left, top + view);
        for (int i = 0; i < menu.size; i++) {
            int position = top + panY + i * cell;
            if (cell >= 4 || i % step == 0) {
                graphics.fill(left - 3, position, left - 1, position + 1, 0xFF55_5555);
            }
            if (i % step == 0) {
                rulerText(graphics, Integer.toString(i + 1), left - 6, position + cell / 2.0F - 2.0F, false);
            }
        }
        graphics.disableScissor();
    }

    /**
     * Horizontal labels use a fixed 0.65 scale. Vertical labels shrink further so they fit the
     * 7-pixel strip. Each label is centred on `centreX` using its scaled width.
     */
    private void rulerText(GuiGraphics graphics, String value, float centreX, float y, boolean horizontal) {
        float scale = horizontal ? 0.65F
                : Math.min(0.65F, 7.0F / font.width(value));
        graphics.pose().pushPose();
        graphics.pose().translate(centreX - font.width(value) * scale / 2.0F, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, value, 0, 0, 0x40_4040, false);
        graphics.pose().popPose();
    }

    /**
     * Sends action 2 only when a drag is active, so repeated calls are harmless.
     */
    private void cancelDrag() {
        if (dragColor >= 0) {
            send(2, -1, -1);
            dragColor = -1;
        }
    }

    /**
     * Ends any hold or drag and sends action 8 if the pen was selected. It then frees the canvas
     * texture and returns the system cursor.
     */
    @Override
    public void removed() {
        leftDown = false;
        cancelDrag();
        if (penSelected) {
            penSend(8, 0, 0);
        }
        canvasTexture.close();
        restoreCursor();
        super.removed();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (leftDown && penSelected) {
            // Polls the real button state because the release may never reach this screen; if it
            // is missed, placement would keep repeating.
            if (GLFW.glfwGetMouseButton(minecraft.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT)
                    != GLFW.GLFW_PRESS) {
                leftDown = false;
            } else if (++repeatTicks % 2 == 0) {
                usePen();
            }
        }
        // Drops the drag when the board becomes unusable. It is also dropped when the server has
        // acknowledged the latest sequence but reports no reserved colour.
        if (this.dragColor >= 0 && (this.menu.paper || this.menu.busy
                || !this.menu.box || this.menu.acknowledgedSequence == this.sequence && this.menu.reservedColor < 0)) {
            cancelDrag();
        }
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
        // Updates the pointer every frame, so the tick-driven pen places at the current position.
        pointerX = mouseX;
        pointerY = mouseY;
        if (previousSize != menu.size) {
            fit();
        }
        refreshReference();
        this.drawVanillaPanel(graphics);

        drawInset(graphics, canvasX() - 1, canvasY() - 1, view + 2, view + 2);
        graphics.enableScissor(canvasX(), canvasY(),
                canvasX() + view, canvasY() + view);
        // Passes the active colour to the texture before rendering it.
        canvasTexture.highlight(activeColor());
        canvasTexture.render(graphics, menu, canvasX(), canvasY(), view, cell, panX, panY);
        // A translucent layer marks a board covered by paper.
        if (menu.size > 0 && menu.paper) {
            graphics.fill(canvasX(), canvasY(), canvasX() + view, canvasY() + view, 0x88FF_FFEB);
        }
        graphics.disableScissor();
        drawRulers(graphics);

        if (menu.box) {
            int slotWidth = paletteWidth();
            for (int c = 0; c < menu.colors.length; c++) {
                int x = leftPos + 8 + c % paletteColumns() * slotWidth;
                int y = topPos + 25 + c / paletteColumns() * paletteRow();
                drawInset(graphics, x, y,
                        slotWidth - 2, paletteRow() - 2);
                int color = menu.colors[c];
                if (BeadPalette.valid(color)) {
                    graphics.fill(x + 2, y + 2, x + slotWidth - 4, y + paletteRow() - 8,
                            0xFF00_0000 | BeadPalette.rgb(color));
                    // Shows one bead fewer while this colour is being dragged and the server has
                    // not caught up; for example, a count of 5 shows 4 until
                    // `acknowledgedSequence` reaches `sequence`.
                    int count = menu.counts[c] - (dragColor == color && menu.acknowledgedSequence < sequence ? 1 : 0);
                    String amount = Integer.toString(Math.max(0, count));
                    // Scales the count to fit the slot width minus 6, at most 0.75, and
                    // right-aligns it in the slot's lower corner.
                    float textScale = Math.min(0.75F, (slotWidth - 6.0F) / Math.max(1, font.width(amount)));
                    graphics.pose().pushPose();
                    graphics.pose().translate(x + slotWidth - 4 - font.width(amount) * textScale,
                            y + paletteRow() - 9, 0.0F);
                    graphics.pose().scale(textScale, textScale, 1.0F);
                    graphics.drawString(font, amount, 0, 0, 0xFF_FFFF, true);
                    graphics.pose().popPose();
                    // Lightens the hovered or dragged slot; a cyan frame marks the active colour.
                    if (paletteAt(mouseX, mouseY) == c || dragColor == color) {
                        graphics.fill(x + 1, y + 1, x + slotWidth - 3, y + paletteRow() - 3, 0x40FF_FFFF);
                    }
                    if (activeColor() == color) {
                        outline(graphics, x + 1, y + 1, slotWidth - 4, paletteRow() - 4);
                    }
                }
            }
        } else {
            graphics.drawWordWrap(this.font, Component.translatable("gui.soldarel.pegboard.no_box"),
                    leftPos + 8, topPos + 29, 96, 0x40_4040);
        }

        if (menu.size == 0) {
            graphics.drawWordWrap(font, Component.translatable("gui.soldarel.pegboard.no_board"),
                    canvasX() + 8, canvasY() + 10, Math.max(12, view - 16), 0x40_4040);
        }

        // Draws the slot background from the texture under every menu slot, because the panel
        // itself is drawn plainly.
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            graphics.blit(CONTAINER_TEXTURE, x - 1, y - 1, 7, 83, 18, 18);
        }
        this.drawReference(graphics);
    }

    /**
     * Draws a 1-pixel cyan border inside the given rectangle.
     */
    private static void outline(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + 1, CYAN);
        graphics.fill(x, y + height - 1, x + width, y + height, CYAN);
        graphics.fill(x, y, x + 1, y + height, CYAN);
        graphics.fill(x + width - 1, y, x + width, y + height, CYAN);
    }

    private void smallText(GuiGraphics graphics, String value, int x, int y, int width, int color) {
        // Shrinks the text until it fits the width, at most 0.75 scale; the `max(1, …)` guards
        // against empty text.
        float scale = Math.min(0.75F, width / (float) Math.max(1, font.width(value)));
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, value, 0, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * Draws the caption, the inset box, and then either a completion message or the visible rows
     * with a scrollbar.
     */
    private void drawReference(GuiGraphics graphics) {
        if (!referenceGuide.hasReference()) {
            return;
        }
        int x = toolsX();
        int y = referenceY();
        int height = referenceHeight();
        smallText(graphics, Component.translatable("gui.soldarel.pegboard.missing_colors").getString(),
                x, topPos + 100, 56, 0x40_4040);
        drawInset(graphics, x, y, 56, height);
        List<PegboardReferenceGuide.Missing> rows = referenceGuide.missing();
        if (rows.isEmpty()) {
            smallText(graphics, Component.translatable("gui.soldarel.pegboard.reference_complete").getString(),
                    x + 3, y + 3, 50, 0x40_4040);
            return;
        }
        // Clips to the box interior, so row highlights stay inside the inset.
        graphics.enableScissor(x + 1, y + 1, x + 55, y + height - 1);
        for (int i = 0; i < referenceRows() && referenceScroll + i < rows.size(); i++) {
            PegboardReferenceGuide.Missing row = rows.get(referenceScroll + i);
            int rowY = y + 1 + i * REFERENCE_ROW;
            boolean active = row.color() == activeColor();
            if (active) {
                graphics.fill(x + 1, rowY, x + 51, rowY + REFERENCE_ROW, 0xAA22_5F65);
            }
            // Each row shows a colour swatch, then the colour code and its remaining count.
            graphics.fill(x + 3, rowY + 2, x + 10, rowY + 9, 0xFF00_0000 | BeadPalette.rgb(row.color()));
            smallText(graphics, BeadPalette.code(row.color()) + " \u00d7" + row.count(),
                    x + 12, rowY + 2, 38, active ? 0xFFFF : 0xFF_FFFF);
            if (active) {
                outline(graphics, x + 1, rowY, 50, REFERENCE_ROW);
            }
        }
        graphics.disableScissor();
        if (rows.size() > referenceRows()) {
            // The thumb is sized by the visible fraction, at least 3 pixels. With a 132-pixel
            // track, 12 visible rows and 30 rows in all, the thumb is 132*12/30 = 52. The offset
            // is 80*scroll/18, which reaches 80 at the last scroll position, so the thumb ends at
            // the track bottom.
            int track = height - 2;
            int thumb = Math.max(3, track * referenceRows() / rows.size());
            int offset = (track - thumb) * referenceScroll
                    / (rows.size() - referenceRows());
            graphics.fill(x + 52, y + 1, x + 55, y + height - 1, 0xFF55_5555);
            graphics.fill(x + 52, y + 1 + offset, x + 55, y + 1 + offset + thumb, 0xFFC6_C6C6);
        }
    }

    /**
     * Builds a panel of any size from the crafting table texture: four 7x7 corners, edges
     * stretched from 162- and 152-pixel strips, and a flat grey centre.
     */
    private void drawVanillaPanel(GuiGraphics graphics) {
        int x = leftPos;
        int y = topPos;
        int w = imageWidth;
        int h = imageHeight;
        graphics.fill(x + 7, y + 7, x + w - 7, y + h - 7, 0xFFC6_C6C6);
        graphics.blit(CONTAINER_TEXTURE, x, y, 0, 0, 7, 7);
        graphics.blit(CONTAINER_TEXTURE, x + w - 7, y, 169, 0, 7, 7);
        graphics.blit(CONTAINER_TEXTURE, x, y + h - 7, 0, 159, 7, 7);
        graphics.blit(CONTAINER_TEXTURE, x + w - 7, y + h - 7, 169, 159, 7, 7);
        graphics.blit(CONTAINER_TEXTURE, x + 7, y, w - 14, 7, 7.0F, 0.0F, 162, 7, 256, 256);
        graphics.blit(CONTAINER_TEXTURE, x + 7, y + h - 7, w - 14, 7, 7.0F, 159.0F, 162, 7, 256, 256);
        graphics.blit(CONTAINER_TEXTURE, x, y + 7, 7, h - 14, 0.0F, 7.0F, 7, 152, 256, 256);
        graphics.blit(CONTAINER_TEXTURE, x + w - 7, y + 7, 7, h - 14, 169.0F, 7.0F, 7, 152, 256, 256);
    }

    /**
     * Sunken frame: grey fill, a dark top and left edge, and a white bottom and right edge.
     */
    private static void drawInset(final GuiGraphics graphics, final int x, final int y, final int w, final int h) {
        graphics.fill(x, y, x + w, y + h, 0xFF8B_8B8B);
        graphics.fill(x, y, x + w - 1, y + 1, 0xFF37_3737);
        graphics.fill(x, y, x + 1, y + h - 1, 0xFF37_3737);
        graphics.fill(x + 1, y + h - 1, x + w, y + h, 0xFFFF_FFFF);
        graphics.fill(x + w - 1, y + 1, x + w, y + h, 0xFFFF_FFFF);
    }

    /**
     * Coordinates here are relative to the panel, so `toolsX()` has `leftPos` subtracted.
     */
    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        graphics.drawString(this.font, this.title, 8, 7, 0x40_4040, false);
        if (this.menu.size > 0) {
            String dimensions = this.menu.size + " \u00d7 " + this.menu.size;
            graphics.drawString(this.font, dimensions,
                    this.imageWidth - 8 - this.font.width(dimensions), 7, 0x40_4040, false);
        }
        graphics.drawString(this.font, this.playerInventoryTitle,
                (this.imageWidth - 162) / 2, this.imageHeight - 94, 0x40_4040, false);
        int tx = toolsX() - leftPos;
        graphics.drawString(font, Component.translatable("gui.soldarel.pegboard.next"),
                tx, 59, 0x40_4040, false);
        // Shows the next pen bead's swatch and code, with the code scaled to 44 pixels; an empty
        // queue shows a dash.
        if (menu.pen.length > 0) {
            int next = menu.pen[0];
            graphics.fill(tx, 72, tx + 10, 82, 0xFF00_0000 | BeadPalette.rgb(next));
            if (penSelected) outline(graphics, tx - 1, 71, 12, 12);
            String code = BeadPalette.code(next);
            float scale = Math.min(1.0F, 44.0F / Math.max(1, font.width(code)));
            graphics.pose().pushPose();
            graphics.pose().translate(tx + 12, 73.0F, 0.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.drawString(font, code, 0, 0, penSelected ? 0x7F86 : 0x40_4040, false);
            graphics.pose().popPose();
        } else {
            graphics.drawString(font, "\u2014", tx, 73, 0x77_7777, false);
        }
        graphics.drawString(font, menu.pen.length + "/36", tx, 89, 0x40_4040, false);
        // The hint line is cut to the panel width; the full text appears as a tooltip over its
        // band in `render`.
        Component hint = Component.translatable(menu.paper
                ? "gui.soldarel.pegboard.covered" : "gui.soldarel.pegboard.controls");
        graphics.drawString(font, font.plainSubstrByWidth(hint.getString(), this.imageWidth - 16),
                8, imageHeight - 106, 0x55_5555, false);
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Overlays are drawn after `super.render`, so they sit on top of slots and items.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Previews the next pen bead on the hovered cell, tinted red where the cell is not legal.
        if (penSelected && dragColor < 0 && menu.pen.length > 0) {
            int[] coordinate = cellAt(mouseX, mouseY);
            if (coordinate[0] >= 0) {
                int px = canvasX() + panX + coordinate[0] * cell;
                int py = canvasY() + panY + coordinate[1] * cell;
                graphics.enableScissor(canvasX(), canvasY(), canvasX() + view, canvasY() + view);
                graphics.fill(px, py, px + cell, py + cell,
                        0x9000_0000 | (legal(coordinate) ? BeadPalette.rgb(menu.pen[0]) : 0xFF_3333));
                if (legal(coordinate)) outline(graphics, px, py, cell, cell);
                graphics.disableScissor();
            }
        }
        if (this.dragColor >= 0) {
            int[] coordinate = this.cellAt(mouseX, mouseY);
            boolean canvasValid = this.legal(coordinate);
            int bagSlot = this.emptyBagAt(mouseX, mouseY);
            boolean valid = canvasValid || bagSlot >= 0;
            int color = 0xA000_0000 | (valid ? BeadPalette.rgb(this.dragColor) : 0xFF_3333);
            int side = Math.max(4, this.cell);
            // The dragged bead snaps to a legal cell; anywhere else it follows the mouse, centred,
            // at least 4 pixels wide.
            int x = canvasValid ? this.canvasX() + this.panX + coordinate[0] * this.cell : mouseX - side / 2;
            int y = canvasValid ? this.canvasY() + this.panY + coordinate[1] * this.cell : mouseY - side / 2;
            graphics.pose().pushPose();
            // Raised to z 400 so the dragged bead draws above item icons.
            graphics.pose().translate(0.0F, 0.0F, 400.0F);
            if (canvasValid) {
                graphics.enableScissor(this.canvasX(), this.canvasY(),
                        this.canvasX() + this.view, this.canvasY() + this.view);
            }
            graphics.fill(x, y, x + side, y + side, color);
            if (valid) outline(graphics, x, y, side, side);
            if (canvasValid) {
                graphics.disableScissor();
            }
            graphics.pose().popPose();
            if (bagSlot >= 0) {
                graphics.renderComponentTooltip(this.font, List.of(
                        Component.translatable("tooltip.soldarel.pack_beads")), mouseX, mouseY);
            }
        } else {
            this.renderTooltip(graphics, mouseX, mouseY);
            int c = this.paletteAt(mouseX, mouseY);
            if (c >= 0 && BeadPalette.valid(this.menu.colors[c])) {
                graphics.renderComponentTooltip(this.font, List.of(
                        Component.literal(BeadPalette.code(this.menu.colors[c]) + "  #"
                                + String.format("%06X", BeadPalette.rgb(this.menu.colors[c]))),
                        Component.translatable("tooltip.soldarel.bead_total",
                                this.menu.counts[c])), mouseX, mouseY);
            }
            if (referenceAt(mouseX, mouseY)) {
                // Maps the mouse row to a list index. Integer division rounds -1/11 to 0, so the
                // `mouseY > referenceY()` check is what excludes the top border pixel.
                int index = referenceScroll + (mouseY - referenceY() - 1) / REFERENCE_ROW;
                if (mouseY > referenceY() && index >= 0 && index < referenceGuide.missing().size()) {
                    PegboardReferenceGuide.Missing row = referenceGuide.missing().get(index);
                    // Available stock is the palette counts of that colour plus its copies in the
                    // pen queue.
                    int available = 0;
                    for (int i = 0; i < menu.colors.length; i++) {
                        if (menu.colors[i] == row.color()) available += menu.counts[i];
                    }
                    for (int color : menu.pen) {
                        if (color == row.color()) available++;
                    }
                    graphics.renderComponentTooltip(font, List.of(
                            Component.literal(BeadPalette.code(row.color())),
                            Component.translatable("gui.soldarel.pegboard.reference_remaining", row.count()),
                            Component.translatable("gui.soldarel.pegboard.reference_stock", available),
                            Component.translatable("gui.soldarel.pegboard.reference_scroll")), mouseX, mouseY);
                }
            }
            // The 12-pixel band from `imageHeight - 108` to `imageHeight - 96` covers the hint
            // line drawn in `renderLabels`.
            if (this.dragColor < 0 && mouseX >= this.leftPos && mouseX < this.leftPos + this.imageWidth
                    && mouseY >= this.topPos + this.imageHeight - 108
                    && mouseY < this.topPos + this.imageHeight - 96) {
                graphics.renderComponentTooltip(this.font, List.of(
                        Component.translatable(this.menu.paper ? "gui.soldarel.pegboard.covered"
                                : "gui.soldarel.pegboard.controls"),
                        Component.translatable("gui.soldarel.pegboard.coordinates")), mouseX, mouseY);
            }
        }

        // Holding Ctrl shows 1-based cell coordinates near the mouse, kept on screen and drawn at
        // z 450 above the drag overlay.
        if (this.hasControlDown()) {
            int[] coordinate = this.cellAt(mouseX, mouseY);
            if (coordinate[0] >= 0) {
                String coordinates = "(" + (coordinate[0] + 1) + "," + (coordinate[1] + 1) + ")";
                int x = Math.min(mouseX + 10, this.width - this.font.width(coordinates) - 5);
                int y = Math.min(mouseY + 10, this.height - 12);
                graphics.pose().pushPose();
                graphics.pose().translate(0.0F, 0.0F, 450.0F);
                graphics.fill(x - 2, y - 2, x + this.font.width(coordinates) + 2, y + 10, 0xDD10_1010);
                graphics.drawString(this.font, coordinates, x, y, 0xFF_FFFF, false);
                graphics.pose().popPose();
            }
        }
    }

    /**
     * Copies the tool's 22x22 icon into a zeroed 24x24 RGBA buffer, turning each ARGB int into R,
     * G, B, A bytes. GLFW copies the pixels during creation, so the buffer can be freed in
     * `finally`. The pen cursor's hotspot is (10, 17); the other cursor uses (0, 0). If creation
     * fails, `cursor` stays 0 and the current cursor is left unchanged.
     */
    private void createCursor() {
        ByteBuffer bytes = MemoryUtil.memCalloc(24 * 24 * 4);
        try (GLFWImage image = GLFWImage.malloc()) {
            for (int y = 0; y < 22; y++) {
                for (int x = 0; x < 22; x++) {
                    int color = BeadToolButton.pixel(penSelected, x, y);
                    if (color != 0) {
                        int i = (y * 24 + x) * 4;
                        bytes.put(i, (byte) (color >> 16));
                        bytes.put(i + 1, (byte) (color >> 8));
                        bytes.put(i + 2, (byte) color);
                        bytes.put(i + 3, (byte) (color >>> 24));
                    }
                }
            }
            image.width(24).height(24).pixels(bytes);
            cursor = GLFW.glfwCreateCursor(image, penSelected ? 10 : 0, penSelected ? 17 : 0);
            if (cursor != 0) {
                GLFW.glfwSetCursor(minecraft.getWindow().getWindow(), cursor);
            }
        } finally {
            MemoryUtil.memFree(bytes);
        }
    }

    /**
     * Switches the window back to the default cursor before destroying the custom one; with no
     * custom cursor it does nothing.
     */
    private void restoreCursor() {
        if (cursor != 0) {
            GLFW.glfwSetCursor(minecraft.getWindow().getWindow(), 0);
            GLFW.glfwDestroyCursor(cursor);
            cursor = 0;
        }
    }
}
