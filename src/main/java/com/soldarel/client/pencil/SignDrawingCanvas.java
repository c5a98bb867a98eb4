package com.soldarel.client.pencil;

import com.soldarel.content.pencil.RocketPencil;
import com.soldarel.content.pencil.SignDrawing;
import com.soldarel.content.pencil.SignDrawingEdits;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix4f;

/**
 * Client-side widget for drawing with the pencil: strokes change {@link #image()}, which the
 * owning screen reads back.
 */
public final class SignDrawingCanvas extends AbstractWidget {

    /** The hand whose pencil draws. Null when no writing hand was found; then nothing draws. */
    private final InteractionHand pencilHand;
    /** Map mode — decides the palette this canvas paints with. */
    private final boolean map;
    /** Two planes of one bit per sample: the first for non-red ink, the second for red. */
    private byte[] pixels;
    /**
     * Bytes per plane, rounded up to whole bytes.
     */
    private int planeSize;
    private int columns;
    private int rows;
    private SignDrawing image;
    /**
     * -1 means no previous sample, so the next stroke step starts fresh.
     */
    private int lastX = -1;
    private int lastY;
    private boolean erasing;
    /** Whether a stroke is in progress: the brush is frozen at press time for the whole drag. */
    private boolean stroking;
    /** The stamp offsets of the stroke's brush, resolved once at press. */
    private List<PencilBrush.Head> strokeHeads = List.of();

    private static final Component ERASER = Component.translatableWithFallback(
        "gui.soldarel.drawing.eraser", "Eraser");

    public SignDrawingCanvas(SignDrawing initial) {
        this(initial, currentWritingHand());
    }

    public SignDrawingCanvas(SignDrawing initial, InteractionHand pencilHand) {
        this(initial, pencilHand, false);
    }

    SignDrawingCanvas(SignDrawing initial, InteractionHand pencilHand, boolean map) {
        super(0, 0, 0, 0, Component.translatableWithFallback("gui.soldarel.sign.pencil", "Pencil"));
        this.pencilHand = pencilHand;
        this.map = map;
        setImage(initial);
        // Hidden until the owning screen shows it.
        visible = false;
    }

    private static InteractionHand currentWritingHand() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : SignDrawingEdits.writingHand(player);
    }

    public void setImage(SignDrawing next) {
        this.columns = next.width();
        this.rows = next.height();
        // For 20 by 10 samples this gives 200 bits, which is 25 bytes, so 50 bytes for both
        // planes.
        this.planeSize = (columns * rows + 7) / 8;
        // The copy is padded with zeros or cut so the array always holds exactly two planes.
        this.pixels = Arrays.copyOf(next.bytes(), 2 * planeSize);
        this.image = next;
        // A new image never continues a stroke begun on the old one.
        endStroke();
    }

    /** The current drawing, rebuilt from the pixel planes once after each edit. */
    public SignDrawing image() {
        // Null marks the cached drawing as stale after a stamp.
        if (image == null) {
            image = SignDrawing.fromBytes(columns, rows, pixels);
        }
        return image;
    }

    public Button createEraserButton(int x, int y, int width) {
        return Button.builder(CommonComponents.optionStatus(ERASER, erasing), button -> {
            // The stroke ends first so a drag can never switch between drawing and erasing
            // halfway.
            endStroke();
            erasing = !erasing;
            button.setMessage(CommonComponents.optionStatus(ERASER, erasing));
        }).bounds(x, y, width, 20).build();
    }

    /**
     * Sets this widget's rectangle to the screen area of a preview drawn with {@link #paint},
     * centered on the current pose. Call during render only: it reads the matrix currently on the
     * stack.
     */
    public void fitToPreview(GuiGraphics graphics, float width, float height) {
        // Only the translation and scale of the matrix are used.
        Matrix4f matrix = graphics.pose().last().pose();
        // m30 and m31 are the translation and m00 and m11 the scale: a translation of (100, 50),
        // scale 2 and size 40 by 20 give left 60, top 30, right 140 and bottom 70.
        int left = Math.round(matrix.m30() - matrix.m00() * width / 2F);
        int top = Math.round(matrix.m31() - matrix.m11() * height / 2F);
        int right = Math.round(matrix.m30() + matrix.m00() * width / 2F);
        int bottom = Math.round(matrix.m31() + matrix.m11() * height / 2F);
        setRectangle(right - left, bottom - top, left, top);
    }

    /** Paints the image centered on the current pose origin, scaled to the given size. */
    public static void paint(GuiGraphics graphics, SignDrawing image, int width, int height) {
        paint(graphics, image, width, height, false);
    }

    static void paint(GuiGraphics graphics, SignDrawing image, int width, int height, boolean map) {
        if (image.isEmpty()) {
            return;
        }
        graphics.pose().pushPose();
        // Shifts to the top-left corner so the image is centered, lifted slightly in z; the scale
        // makes one sample one unit.
        graphics.pose().translate(-width / 2F, -height / 2F, 0.05F);
        graphics.pose().scale((float) width / image.width(), (float) height / image.height(), 1F);
        // One fill per horizontal run of same-colored samples.
        image.forEachSpan((startX, endX, y, color) ->
            graphics.fill(startX, y, endX, y + 1, color.argb(map)));
        graphics.pose().popPose();
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        endStroke();
        // The brush is resolved once here and kept for the whole drag; an empty brush, such as
        // when no pencil is held, starts no stroke.
        strokeHeads = PencilBrush.heads(RocketPencil.topParts(pencilStack(Minecraft.getInstance())), erasing);
        stroking = !strokeHeads.isEmpty();
        if (stroking) {
            stroke(mouseX, mouseY);
        }
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        if (visible && stroking) {
            stroke(mouseX, mouseY);
        }
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        endStroke();
    }

    private void endStroke() {
        stroking = false;
        strokeHeads = List.of();
        lastX = -1;
    }

    /** The stack in the pencil hand, or empty when there is no hand or player. */
    private ItemStack pencilStack(Minecraft client) {
        return pencilHand == null || client.player == null
            ? ItemStack.EMPTY : client.player.getItemInHand(pencilHand);
    }

    private int columnAt(double mouseX) {
        // Floor makes positions just left of or above the canvas give -1 rather than 0.
        return Mth.floor((mouseX - getX()) * columns / getWidth());
    }

    private int rowAt(double mouseY) {
        return Mth.floor((mouseY - getY()) * rows / getHeight());
    }

    private boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < columns && y < rows;
    }

    private void stroke(double mouseX, double mouseY) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        int x = columnAt(mouseX);
        int y = rowAt(mouseY);
        boolean outside = !inside(x, y);
        // A stroke that starts or resumes outside draws nothing until the pointer is inside.
        if (outside && lastX < 0) {
            return;
        }
        if (outside) {
            // Clip the segment from the last sample to the canvas edge.
            double alpha = 1;
            // Alpha is the smallest fraction of the segment that stays inside: from lastX 5 to x
            // -3 it is 5/8, landing on column 0.
            if (x < 0) alpha = Math.min(alpha, (double) -lastX / (x - lastX));
            if (x >= columns) alpha = Math.min(alpha, (double) (columns - 1 - lastX) / (x - lastX));
            if (y < 0) alpha = Math.min(alpha, (double) -lastY / (y - lastY));
            if (y >= rows) alpha = Math.min(alpha, (double) (rows - 1 - lastY) / (y - lastY));
            x = (int) Math.round(lastX + alpha * (x - lastX));
            y = (int) Math.round(lastY + alpha * (y - lastY));
        }
        // Only the first sample of a stroke stamps its start; later segments start on a sample
        // already stamped.
        int startX = lastX < 0 ? x : lastX;
        int startY = lastX < 0 ? y : lastY;
        // Taking the larger axis distance moves at most one sample per axis per step, so lines
        // have no gaps: (0,0) to (4,2) stamps (1,1), (2,1), (3,2) and (4,2).
        int steps = Math.max(Math.abs(x - startX), Math.abs(y - startY));
        if (lastX < 0) {
            stamp(startX, startY);
        }
        for (int i = 1; i <= steps; i++) {
            int ix = startX + Math.round((float) (x - startX) * i / steps);
            int iy = startY + Math.round((float) (y - startY) * i / steps);
            stamp(ix, iy);
        }
        // After clipping at the edge the stroke is detached, so re-entering starts a new segment
        // instead of joining across the outside.
        lastX = outside ? -1 : x;
        lastY = y;
    }

    private void stamp(int cx, int cy) {
        for (PencilBrush.Head head : strokeHeads) {
            int hx = cx + head.x();
            int hy = cy + head.y();
            if (!inside(hx, hy)) {
                continue;
            }
            // With 10 columns, sample (3, 2) is bit 23, which is byte 2 with mask 0x80.
            int index = hy * columns + hx;
            int byteIndex = index >>> 3;
            int mask = 1 << (index & 7);
            // Both planes are cleared first so a sample holds at most one ink; erasing stops here.
            pixels[byteIndex] &= (byte) ~mask;
            pixels[byteIndex + planeSize] &= (byte) ~mask;
            if (!erasing) {
                pixels[byteIndex + (head.ink() == SignDrawing.Ink.RED ? planeSize : 0)] |= (byte) mask;
            }
            image = null;
        }
    }

    /** The brush footprint under the cursor, semi-transparent in its ink colors, white while erasing. */
    private void paintFootprint(GuiGraphics graphics, int mouseX, int mouseY, ItemStack stack) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        int cx = columnAt(mouseX);
        int cy = rowAt(mouseY);
        if (!inside(cx, cy)) {
            return;
        }
        List<PencilBrush.Head> heads = stroking
            ? strokeHeads : PencilBrush.heads(RocketPencil.topParts(stack), erasing);
        graphics.pose().pushPose();
        // z 100 keeps the footprint above the preview painted at z 0.05.
        graphics.pose().translate(getX(), getY(), 100F);
        graphics.pose().scale((float) getWidth() / columns, (float) getHeight() / rows, 1F);
        for (PencilBrush.Head head : heads) {
            int hx = cx + head.x();
            int hy = cy + head.y();
            if (inside(hx, hy)) {
                int rgb = erasing ? 0xFFFFFF : head.ink().argb(map) & 0xFFFFFF;
                // Alpha 0x80 makes the footprint half transparent.
                graphics.fill(hx, hy, hx + 1, hy + 1, 0x80000000 | rgb);
            }
        }
        graphics.pose().popPose();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A stroke keeps the cursor drawn even after the pointer leaves the widget.
        if (!isHovered() && !stroking) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (!client.isWindowActive() || client.getOverlay() != null) {
            return;
        }
        ItemStack stack = pencilStack(client);
        // No footprint or cursor without an editable pencil in hand.
        if (!RocketPencilClient.editable(stack)) {
            return;
        }
        paintFootprint(graphics, mouseX, mouseY, stack);
        if (IClientItemExtensions.of(stack).getCustomRenderer() instanceof PencilItemRenderer pencil) {
            pencil.drawCursor(graphics, stack, mouseX, mouseY, erasing);
            DrawingPointer.replaceArrow(client);
        }
    }

    /**
     * Left empty so clicking the canvas plays no button sound.
     */
    @Override
    public void playDownSound(SoundManager soundManager) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
