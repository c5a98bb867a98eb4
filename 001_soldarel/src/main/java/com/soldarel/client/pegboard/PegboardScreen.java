/*
 * Client screen for a bead pegboard, drawing a square zoomable canvas, a 24-entry bead palette,
 * tool buttons and the player's slots on a panel that resizes to fit the window. Mouse input turns
 * into numbered action packets sent to the server, while board contents, counts, the pen queue and
 * acknowledged sequence numbers are read back from the menu. A palette drag is shown
 * optimistically and is resolved on release or cancelled from the tick when the menu state rules
 * it out. The pen tool queues up to 36 colours from the palette and places the front one on each
 * empty cell clicked or held over. While the screen is open it also installs a custom GLFW cursor
 * that matches the selected tool.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadPalette;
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
     * Colour id of the bead being dragged from the palette, or -1 when no drag is in progress.
     */
    private int dragColor = -1;
    /**
     * Latest action number sent; compared with menu.acknowledgedSequence to tell whether the
     * server has answered yet.
     */
    private int sequence;
    /**
     * Side of one board cell in screen pixels, set by fit and changed by scrolling up to 24.
     */
    private int cell = 1;
    /**
     * Side of the square canvas viewport in pixels.
     */
    private int view;
    /**
     * Canvas offsets are relative to canvasX/canvasY and may be negative when a zoomed board is
     * wider than the view.
     */
    private int panX;
    private int panY;
    /**
     * Board size the current zoom was fitted for; -1 forces a refit on the next background draw.
     */
    private int previousSize = -1;
    private final PegboardCanvasTexture canvasTexture = new PegboardCanvasTexture();
    /**
     * GLFW cursor handle, 0 when none is installed.
     */
    private long cursor;
    private boolean panning;
    private boolean penSelected;
    /**
     * True while the left button is held with the pen, so the tick keeps placing beads.
     */
    private boolean leftDown;
    private double pointerX, pointerY;
    /**
     * Ticks since the current pen hold began; a bead is placed on every second tick.
     */
    private int repeatTicks;

    private int toolsX() { return leftPos + imageWidth - 64; }
    private int canvasX() { return leftPos + 112; }
    private int canvasY() { return topPos + 25; }
    /**
     * Height of a palette row, clamped to 14..20; with imageHeight 358, (358-123)/6 = 39 gives 20.
     */
    private int paletteRow() { return Math.max(14, Math.min(20, (imageHeight - 123) / 6)); }

    public PegboardScreen(PegboardMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        inventoryLabelX = 8;
    }

    @Override protected void init() {
        cancelDrag();
        restoreCursor();
        leftDown = false;
        // The panel shrinks to leave 2 pixels each side of small windows, and the canvas takes
        // what is left after the side columns and inventory, at least 16; at full size
        // min(430-184, 358-123) gives 235.
        imageWidth = Math.min(430, width - 4); imageHeight = Math.min(358, height - 4); super.init(); view = Math.max(16, Math.min(imageWidth - 184, imageHeight - 123));
        inventoryLabelY = imageHeight - 94;
        menu.layoutInventory(imageWidth, imageHeight);
        // Resetting previousSize makes renderBg refit zoom and pan for the new view size.
        previousSize = -1; penSelected = menu.penTool; BeadToolButton.reloadPen();
        addRenderableWidget(new BeadToolButton(toolsX(), topPos + 25, false, () -> !penSelected, () -> selectTool(false)));
        addRenderableWidget(new BeadToolButton(toolsX() + 28, topPos + 25, true, () -> penSelected, () -> selectTool(true)));
        createCursor();
    }
    /**
     * Picks the largest whole cell that fits and centres the board; with view 235 and size 29,
     * cell is 8, span 232 and both pans are 1.
     */
    private void fit() { cell = Math.max(1, view / Math.max(1, menu.size)); panX = (view - cell * menu.size) / 2; panY = panX; previousSize = menu.size; }
    private int paletteAt(double x, double y) {
        if (!menu.box) return -1;
        int localX = (int) x - leftPos - 8, localY = (int) y - topPos - 25;
        // The palette is 4 columns of 24 pixels by 6 rows, numbered row-major; localX 50, localY
        // 30 and row 20 give 1*4 + 2 = 6.
        return localX < 0 || localX >= 96 || localY < 0 || localY >= paletteRow() * 6 ? -1 : localY / paletteRow() * 4 + localX / 24;
    }
    private int[] cellAt(double x, double y) {
        if (menu.size <= 0 || x < canvasX() || y < canvasY() || x >= canvasX() + view || y >= canvasY() + view) return new int[] {-1, -1};
        // Floor division keeps points left of or above a negatively panned board at negative
        // indices instead of rounding them to 0.
        int cx = (int) Math.floor((x - canvasX() - panX) / cell), cy = (int) Math.floor((y - canvasY() - panY) / cell);
        return cx < 0 || cy < 0 || cx >= menu.size || cy >= menu.size ? new int[] {-1, -1} : new int[] {cx, cy};
    }
    private boolean legal(int[] pos) {
        // A cell is placeable only with a box present, no paper cover, no busy flag and an empty
        // pixel (0); the bounds checks come before the array read so {-1,-1} is rejected safely.
        int index = pos[1] * menu.size + pos[0]; return menu.box && !menu.paper && !menu.busy && pos[0] >= 0 && pos[1] >= 0 && index < menu.pixels.length && menu.pixels[index] == 0;
    }
    /**
     * Returns the menu index of the first active slot holding an empty bag under the point, or -1.
     */
    private int emptyBagAt(double x, double y) {
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            if (slot.isActive() && slot.getItem().is(PegboardContent.EMPTY_BAG.get()) && x >= leftPos + slot.x && x < leftPos + slot.x + 16 && y >= topPos + slot.y && y < topPos + slot.y + 16) {
                return i;
            }
        }
        return -1;
    }
    private void send(int action, int x, int y) {
        // Sends nothing without a live connection; every packet carries the container id and the
        // current sequence, which send itself does not advance.
        if (minecraft != null && minecraft.getConnection() != null) PacketDistributor.sendToServer(new PegboardPayloads.Action(menu.containerId, action, sequence, x, y));
    }

    private void penSend(int action, int x, int y) {
        // Numbers the action above both the last one sent and the last one acknowledged; sequence
        // 5 with acknowledged 7 sends 8.
        sequence = Math.max(sequence, menu.acknowledgedSequence) + 1;
        send(action, x, y);
    }

    private void selectTool(boolean pen) {
        cancelDrag();
        leftDown = false;
        penSelected = pen;
        penSend(5, pen ? 1 : 0, 0);
        restoreCursor();
        // The cursor image and hotspot depend on penSelected, so the old cursor is destroyed and a
        // new one made.
        createCursor();
    }

    private void usePen() {
        if (!penSelected || !menu.box || menu.paper || menu.busy || !menu.getCarried().isEmpty()) return;
        int slot = paletteAt(pointerX, pointerY);
        if (slot >= 0) {
            if (menu.pen.length < 36 && menu.counts[slot] > 0 && BeadPalette.valid(menu.colors[slot])) {
                penSend(6, menu.colors[slot], 0);
            }
            // A click on the palette only ever queues a colour, never places, even when the queue
            // is full or the colour is empty.
            return;
        }

        int[] pos = cellAt(pointerX, pointerY);
        if (menu.pen.length > 0 && legal(pos)) {
            penSend(7, pos[0], pos[1]);
        }
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        pointerX = x; pointerY = y;
        // The 54x26 area holding both tool buttons is left to the widgets so tool switching works
        // in either mode.
        if (button == 0 && x >= toolsX() && x < toolsX() + 54 && y >= topPos + 25 && y < topPos + 51) return super.mouseClicked(x, y, button);
        if (penSelected) {
            // With the pen, a right click stops any hold and sends action 8 instead of any cell or
            // slot handling.
            if (button == 1) { leftDown = false; penSend(8, 0, 0); return true; }
            // The first bead is placed at once; containerTick repeats it while the button stays
            // down.
            if (button == 0 && (paletteAt(x, y) >= 0 || cellAt(x, y)[0] >= 0)) { leftDown = true; repeatTicks = 0; usePen(); return true; }
        }
        // Further clicks are swallowed while a palette drag is pending so they cannot reach slots.
        if (dragColor >= 0) return true;
        int slot = paletteAt(x, y);
        if (button == 0 && slot >= 0) {
            int color = menu.colors[slot];
            // The drag starts only if the colour is in stock, a board exists and nothing is
            // carried; the click is consumed either way.
            if (BeadPalette.valid(color) && menu.counts[slot] > 0 && menu.size > 0 && !menu.paper && !menu.busy && menu.getCarried().isEmpty()) {
                // The pickup gets a fresh number, and the later drop or cancel reuses it since
                // send does not advance it.
                sequence = Math.max(sequence, menu.acknowledgedSequence) + 1;
                dragColor = color;
                send(0, color, 0);
            }
            return true;
        }
        int[] pos = cellAt(x, y);
        if (button == 1 && pos[0] >= 0) { send(3, pos[0], pos[1]); return true; }
        if (button == 2 && pos[0] >= 0) { panning = true; return true; }
        return super.mouseClicked(x, y, button);
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        pointerX = x; pointerY = y;
        if (penSelected && button == 0 && leftDown) return true;
        if (dragColor >= 0) return true;
        // Pan deltas are truncated to whole pixels, then clamped so the board stays in view.
        if (button == 2 && panning) { panX += (int) dx; panY += (int) dy; clampPan(); return true; }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        // Ending a pen hold is checked first, so it takes the release before any drag handling.
        if (button == 0 && leftDown) { leftDown = false; return true; }
        if (button == 2 && panning) { panning = false; return true; }
        if (button == 0 && dragColor >= 0) {
            // An empty bag under the pointer wins over the canvas; otherwise a legal cell places
            // the bead, and anything else sends action 2; in all three cases the drag ends here.
            int[] pos = cellAt(x, y); int bagSlot = emptyBagAt(x, y);
            if (bagSlot >= 0) send(4, bagSlot, 0);
            else if (legal(pos)) send(1, pos[0], pos[1]);
            else send(2, -1, -1); dragColor = -1; return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (x < canvasX() || x >= canvasX() + view || y < canvasY() || y >= canvasY() + view || menu.size <= 0) return super.mouseScrolled(x, y, horizontal, vertical);
        // Zoom steps one pixel per notch, from the size that fits the whole board up to 24.
        int old = cell; cell = Math.max(Math.max(1, view / menu.size), Math.min(24, cell + (vertical > 0 ? 1 : -1)));
        // Keeps the board point under the pointer fixed: pointer 100 into the canvas, panX 1, cell
        // 8 to 9 gives 100 - 99*9/8 = -11.375, stored as -11.
        panX = (int) (x - canvasX() - ((x - canvasX() - panX) * cell / old)); panY = (int) (y - canvasY() - ((y - canvasY() - panY) * cell / old)); clampPan(); return true;
    }
    private void clampPan() {
        // A board no larger than the view is centred; a larger one is held between view-span and 0
        // so no gap shows; view 235 and span 290 allow -55..0.
        int span = menu.size * cell; panX = span <= view ? (view - span) / 2 : Math.max(view - span, Math.min(0, panX));
        panY = span <= view ? (view - span) / 2 : Math.max(view - span, Math.min(0, panY));
    }
    /**
     * Sends action 2 only when a drag exists, so calling it repeatedly is harmless.
     */
    private void cancelDrag() { if (dragColor >= 0) { send(2, -1, -1); dragColor = -1; } }

    @Override public void removed() {
        leftDown = false;
        cancelDrag();
        // Sends action 8 on close if the pen was active, then frees the canvas texture and puts
        // the default cursor back.
        if (penSelected) penSend(8, 0, 0);
        canvasTexture.close(); restoreCursor(); super.removed();
    }

    @Override protected void containerTick() {
        super.containerTick();
        if (leftDown && penSelected) {
            // Polls the real button state so a release that never reached mouseReleased still ends
            // the hold.
            if (GLFW.glfwGetMouseButton(minecraft.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT) != GLFW.GLFW_PRESS) leftDown = false;
            else if (++repeatTicks % 2 == 0) usePen();
        }
        // The optimistic drag is dropped when the board is covered, busy or boxless, or once the
        // server has acknowledged this sequence while reporting no reserved colour.
        if (dragColor >= 0 && (menu.paper || menu.busy || !menu.box || (menu.acknowledgedSequence == sequence && menu.reservedColor < 0))) cancelDrag();
    }

    @Override protected void renderBg(GuiGraphics g, float partialTick, int mx, int my) {
        // The pointer is refreshed every frame so the pen repeat in the tick uses the latest
        // position without mouse events.
        pointerX = mx; pointerY = my;
        if (previousSize != menu.size) fit();
        drawVanillaPanel(g);
        drawInset(g, canvasX() - 1, canvasY() - 1, view + 2, view + 2);
        g.enableScissor(canvasX(), canvasY(), canvasX() + view, canvasY() + view);
        canvasTexture.render(g, menu, canvasX(), canvasY(), view, cell, panX, panY);
        // A covered board gets a translucent overlay inside the scissor, so it never spills past
        // the canvas.
        if (menu.size > 0 && menu.paper) g.fill(canvasX(), canvasY(), canvasX() + view, canvasY() + view, 0x88FFFFEB);
        g.disableScissor();
        if (menu.box) for (int c = 0; c < 24; c++) {
            int x = leftPos + 8 + c % 4 * 24, y = topPos + 25 + c / 4 * paletteRow(); drawInset(g, x, y, 22, paletteRow() - 2);
            int color = menu.colors[c];
            if (!BeadPalette.valid(color)) continue;
            g.fill(x + 2, y + 2, x + 20, y + paletteRow() - 8, 0xff000000 | BeadPalette.rgb(color));
            // The bead being dragged is shown as taken until the server acknowledges the pickup.
            int count = menu.counts[c] - (dragColor == color && menu.acknowledgedSequence < sequence ? 1 : 0); String amount = Integer.toString(Math.max(0, count));
            // The count is scaled to fit 18 pixels, at most 0.75, and right-aligned at the
            // swatch's lower corner.
            float textScale = Math.min(0.75F, 18F / Math.max(1, font.width(amount))); g.pose().pushPose(); g.pose().translate(x + 20 - font.width(amount) * textScale, y + paletteRow() - 9, 0); g.pose().scale(textScale, textScale, 1); g.drawString(font, amount, 0, 0, 0xFFFFFF, true); g.pose().popPose();
            // Highlights the hovered swatch and the one whose colour is being dragged.
            if (paletteAt(mx, my) == c || dragColor == color) g.fill(x + 1, y + 1, x + 21, y + paletteRow() - 3, 0x40FFFFFF);
        } else g.drawWordWrap(font, Component.translatable("gui.soldarel.pegboard.no_box"), leftPos + 8, topPos + 29, 96, 0x404040);
        if (menu.size == 0) g.drawWordWrap(font, Component.translatable("gui.soldarel.pegboard.no_board"), canvasX() + 8, canvasY() + 10, Math.max(12, view - 16), 0x404040);
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x, y = topPos + slot.y;
            // Draws an 18-pixel frame one pixel outside each slot's 16-pixel area, active or not.
            g.blit(CONTAINER_TEXTURE, x - 1, y - 1, 7, 83, 18, 18);
        }
    }
    /**
     * Grey fill with dark top and left edges and white bottom and right edges gives a sunken look.
     */
    private static void drawInset(GuiGraphics g, int x, int y, int w, int h) { g.fill(x, y, x + w, y + h, 0xFF8B8B8B); g.fill(x, y, x + w - 1, y + 1, 0xFF373737); g.fill(x, y, x + 1, y + h - 1, 0xFF373737); g.fill(x + 1, y + h - 1, x + w, y + h, 0xFFFFFFFF); g.fill(x + w - 1, y + 1, x + w, y + h, 0xFFFFFFFF); }
    /**
     * Builds a panel of any size from the texture: four 7x7 corners copied as is, and the 162x7
     * and 7x152 edge strips stretched to fill the gaps.
     */
    private void drawVanillaPanel(GuiGraphics g) {
        int x = leftPos, y = topPos, w = imageWidth, h = imageHeight;
        g.fill(x + 7, y + 7, x + w - 7, y + h - 7, 0xFFC6C6C6);
        g.blit(CONTAINER_TEXTURE, x, y, 0, 0, 7, 7); g.blit(CONTAINER_TEXTURE, x + w - 7, y, 169, 0, 7, 7);
        g.blit(CONTAINER_TEXTURE, x, y + h - 7, 0, 159, 7, 7); g.blit(CONTAINER_TEXTURE, x + w - 7, y + h - 7, 169, 159, 7, 7);
        g.blit(CONTAINER_TEXTURE, x + 7, y, w - 14, 7, 7F, 0F, 162, 7, 256, 256); g.blit(CONTAINER_TEXTURE, x + 7, y + h - 7, w - 14, 7, 7F, 159F, 162, 7, 256, 256);
        g.blit(CONTAINER_TEXTURE, x, y + 7, 7, h - 14, 0F, 7F, 7, 152, 256, 256); g.blit(CONTAINER_TEXTURE, x + w - 7, y + 7, 7, h - 14, 169F, 7F, 7, 152, 256, 256);
    }
    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(font, title, 8, 7, 0x404040, false);
        if (menu.size > 0) { String dimensions = menu.size + " × " + menu.size; g.drawString(font, dimensions, imageWidth - 8 - font.width(dimensions), 7, 0x404040, false); }
        g.drawString(font, playerInventoryTitle, (imageWidth - 162) / 2, imageHeight - 94, 0x404040, false);
        // Labels are drawn relative to the panel origin, hence toolsX minus leftPos.
        int tx = toolsX() - leftPos; g.drawString(font, Component.translatable("gui.soldarel.pegboard.next"), tx, 59, 0x404040, false);
        if (menu.pen.length > 0) {
            int next = menu.pen[0]; g.fill(tx, 72, tx + 10, 82, 0xff000000 | BeadPalette.rgb(next));
            // The front pen colour's code is scaled down to fit 44 pixels, never enlarged.
            String code = BeadPalette.code(next); float scale = Math.min(1, 44F / Math.max(1, font.width(code))); g.pose().pushPose(); g.pose().translate(tx + 12, 73, 0); g.pose().scale(scale, scale, 1); g.drawString(font, code, 0, 0, 0x404040, false); g.pose().popPose();
        } else g.drawString(font, "—", tx, 73, 0x777777, false);
        g.drawString(font, menu.pen.length + "/36", tx, 89, 0x404040, false);
        Component hint = Component.translatable(menu.paper ? "gui.soldarel.pegboard.covered" : "gui.soldarel.pegboard.controls");
        // The hint is cut to the panel width; render shows the full text as a tooltip over this
        // strip.
        g.drawString(font, font.plainSubstrByWidth(hint.getString(), imageWidth - 16), 8, imageHeight - 106, 0x555555, false);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        // Previews the front pen colour on the hovered cell, in red when the cell cannot take it.
        if (penSelected && dragColor < 0 && menu.pen.length > 0) {
            int[] pos = cellAt(mx, my);
            if (pos[0] >= 0) {
                int px = canvasX() + panX + pos[0] * cell, py = canvasY() + panY + pos[1] * cell;
                g.fill(px, py, px + cell, py + cell, 0x90000000 | (legal(pos) ? BeadPalette.rgb(menu.pen[0]) : 0xFF3333));
            }
        }
        if (dragColor >= 0) {
            int[] pos = cellAt(mx, my); boolean canvasValid = legal(pos); int bagSlot = emptyBagAt(mx, my); boolean valid = canvasValid || bagSlot >= 0;
            int color = 0xA0000000 | (valid ? BeadPalette.rgb(dragColor) : 0xFF3333), side = Math.max(4, cell);
            // The ghost snaps to a legal cell and otherwise follows the pointer, centred, at least
            // 4 pixels wide.
            int x = canvasValid ? canvasX() + panX + pos[0] * cell : mx - side / 2, y = canvasValid ? canvasY() + panY + pos[1] * cell : my - side / 2;
            // Lifting to z 400 draws the ghost above slot items.
            g.pose().pushPose(); g.pose().translate(0, 0, 400); g.fill(x, y, x + side, y + side, color); g.pose().popPose();
            if (bagSlot >= 0) g.renderComponentTooltip(font, List.of(Component.translatable("tooltip.soldarel.pack_beads")), mx, my);
        } else {
            // Normal tooltips appear only when not dragging, so they do not cover the ghost.
            renderTooltip(g, mx, my);
            int c = paletteAt(mx, my); if (c >= 0 && BeadPalette.valid(menu.colors[c])) g.renderComponentTooltip(font, List.of(Component.literal(BeadPalette.code(menu.colors[c]) + "  #" + "%06X".formatted(BeadPalette.rgb(menu.colors[c]))), Component.translatable("tooltip.soldarel.bead_total", menu.counts[c])), mx, my);
        }
        // The band from 108 to 96 pixels above the panel bottom is where renderLabels draws the
        // hint.
        if (dragColor < 0 && mx >= leftPos && mx < leftPos + imageWidth && my >= topPos + imageHeight - 108 && my < topPos + imageHeight - 96) {
            g.renderComponentTooltip(font, List.of(Component.translatable(menu.paper ? "gui.soldarel.pegboard.covered" : "gui.soldarel.pegboard.controls")), mx, my);
        }
    }
    private void createCursor() {
        // Zeroed memory leaves every pixel not set below fully transparent in the 24x24 image.
        ByteBuffer bytes = MemoryUtil.memCalloc(24 * 24 * 4);
        try (GLFWImage image = GLFWImage.malloc()) {
            for (int y = 0; y < 22; y++) for (int x = 0; x < 22; x++) {
                int color = BeadToolButton.pixel(penSelected, x, y);
                if (color != 0) {
                    int i = (y * 24 + x) * 4;
                    // Packed ARGB from BeadToolButton.pixel is written as the R, G, B, A byte
                    // order GLFW cursor images use.
                    bytes.put(i, (byte) (color >> 16));
                    bytes.put(i + 1, (byte) (color >> 8));
                    bytes.put(i + 2, (byte) color);
                    bytes.put(i + 3, (byte) (color >>> 24));
                }
            }
            // The pen cursor's hotspot is at (10, 17), the arrow's at the top-left corner; a
            // result of 0 means creation failed and the current cursor stays.
            image.width(24).height(24).pixels(bytes); cursor = GLFW.glfwCreateCursor(image, penSelected ? 10 : 0, penSelected ? 17 : 0);
            if (cursor != 0) GLFW.glfwSetCursor(minecraft.getWindow().getWindow(), cursor);
        } finally { MemoryUtil.memFree(bytes); }
    }
    /**
     * Sets the default cursor back on the window before destroying the handle, so the window never
     * points at a destroyed cursor.
     */
    private void restoreCursor() { if (cursor != 0) { GLFW.glfwSetCursor(minecraft.getWindow().getWindow(), 0); GLFW.glfwDestroyCursor(cursor); cursor = 0; } }
}
