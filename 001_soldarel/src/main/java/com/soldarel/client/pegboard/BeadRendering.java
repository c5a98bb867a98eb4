/*
 * Draws pegboard content as flat coloured quads using the debug-quads render type. It covers a
 * table block's canvas, reference ghost, paper overlay and bead box, plus item renderers for
 * finished artwork and pattern paper. Every shape goes through quad or face, which transform
 * corners by the top of the PoseStack, so each caller pushes a pose, maps a unit square into place
 * and pops it afterwards. Canvas and paper both use pattern, which spreads a size by size grid
 * over that unit square with row 0 at the top. Layers on one plane are kept apart by small z
 * offsets: board 0, beads 0.001, peg dots 0.002, reference 0.003, paper overlay 0.004.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadArtworkPattern;
import com.soldarel.content.pegboard.BeadPalette;
import com.soldarel.content.pegboard.BeadPatternPaper;
import com.soldarel.content.pegboard.PegboardCanvas;
import com.soldarel.content.pegboard.PegboardData;
import com.soldarel.content.pegboard.PegboardItem;
import com.soldarel.content.pegboard.PegboardTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class BeadRendering {
    /**
     * Renders a table in three independent poses: the canvas on the tabletop, the reference paper
     * propped above it and the bead box beside the canvas; each push is matched by a pop so the
     * next pose starts from the block origin.
     */
    public static final class Table implements BlockEntityRenderer<PegboardTableBlockEntity> {
        public Table(BlockEntityRendererProvider.Context context) {}

        @Override
        public void render(PegboardTableBlockEntity table, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
            pose.pushPose();
            pose.translate(0.34, 1.006, 0.93);
            // Rotating -90 degrees about X lays the unit square flat on the tabletop, and the
            // uneven scale stretches it to 0.60 by 0.86 blocks.
            pose.mulPose(Axis.XP.rotationDegrees(-90));
            pose.scale(0.60F, 0.86F, 1);
            // A canvas size of zero draws nothing here, not even the board background.
            if (table.canvas.size() > 0) {
                pattern(pose, buffers, table.canvas.size(), table.canvas.pixels(), true);
                // Reference ghosts come after the beads so they sit above them in z; they only
                // appear over cells that are still empty.
                reference(pose, buffers, table.canvas.size(), table.referencePixels(), table.canvas.pixels());
                if (table.canvas.paper()) quad(pose, buffers.getBuffer(RenderType.debugQuads()), 0, 0, 1, 1, 0.004F, 0xAAFFFFEB);
            }
            pose.popPose();
            if (!table.referencePaper().isEmpty()) {
                pose.pushPose();
                pose.translate(0.07, 1.25, 0.30);
                pose.mulPose(Axis.XP.rotationDegrees(-65));
                pose.scale(0.22F, 0.22F, 0.22F);
                paper(pose, buffers, table.referencePaper());
                pose.popPose();
            }
            if (table.canvas.box()) {
                pose.pushPose();
                pose.translate(0.04, 1.008, 0.91);
                pose.mulPose(Axis.XP.rotationDegrees(-90));
                pose.scale(0.26F, 0.82F, 1);
                var consumer = buffers.getBuffer(RenderType.debugQuads());
                quad(pose, consumer, 0, 0, 1, 1, 0, 0xFF55483C);
                var colors = table.canvas.colors(); var counts = table.canvas.stock();
                // The box has 24 compartments in 4 columns and 6 rows, and (5 - row) / 6 puts row
                // 0 at the top. For i = 5 this gives column 1 and row 1, so the cell starts at x
                // 0.265 and y 0.682. An empty compartment shows grey, and alpha is forced opaque.
                // colors() and stock() must hold at least 24 entries.
                for (int i = 0; i < 24; i++) {
                    int column = i % 4, row = i / 4;
                    quad(pose, consumer, 0.015F + column * 0.25F, 0.015F + (5 - row) / 6F, 0.22F, 0.14F, 0.002F,
                        0xFF000000 | (counts[i] > 0 ? BeadPalette.rgb(colors[i]) : 0x82786B));
                }
                pose.popPose();
            }
        }
    }

    public static final class Artwork extends BlockEntityWithoutLevelRenderer {
        public Artwork() { super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels()); }
        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
            CompoundTag tag = PegboardItem.data(stack);
            // Width and Height take precedence; the single Size key is read for both when they are
            // absent.
            int width = tag.contains("Width") ? tag.getInt("Width") : tag.getInt("Size");
            int height = tag.contains("Height") ? tag.getInt("Height") : tag.getInt("Size");
            int[] pixels = PegboardData.pixels(tag); pose.pushPose();
            pose.translate(0.06, 0.06, 0.5); pose.scale(0.88F, 0.88F, 1);
            // Fall back to a small placeholder pattern when the stored size is invalid.
            if (!BeadArtworkPattern.valid(width, height)) {
                width = 4; height = 4;
                pixels = BeadPalette.legacyPixels(new byte[] { 0, 1, 1, 0, 1, 5, 5, 1, 1, 5, 5, 1, 0, 1, 1, 0 });
            }
            var consumer = buffers.getBuffer(RenderType.debugQuads());
            // visit reports each face of the pixel grid as a rectangle with its palette colour,
            // and artworkFace turns it into a shaded quad at the slab's depth.
            BeadArtworkGeometry.visit(width, height, pixels,
                (region, color, x1, y1, x2, y2) -> artworkFace(pose, consumer, region, BeadPalette.rgb(color), x1, y1, x2, y2));
            pose.popPose();
        }
    }

    public static final class PatternPaper extends BlockEntityWithoutLevelRenderer {
        public PatternPaper() { super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels()); }
        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
            // The inset of 0.07 and scale of 0.86 keep the paper's frame, which reaches 0.04 past
            // the unit square, inside the item bounds: 0.07 - 0.0344 stays above 0 and 0.07 +
            // 0.8944 stays below 1.
            pose.pushPose(); pose.translate(0.07, 0.07, 0.5); pose.scale(0.86F, 0.86F, 1); paper(pose, buffers, stack); pose.popPose();
        }
    }

    /**
     * Cells hold a palette index plus one, and any cell whose index fails BeadPalette.valid is
     * left blank. The board is drawn before the size check, so an invalid size still shows an
     * empty board. A pixels array shorter than size * size leaves the missing cells blank.
     */
    public static void pattern(PoseStack pose, MultiBufferSource buffers, int size, int[] pixels, boolean board) {
        var consumer = buffers.getBuffer(RenderType.debugQuads());
        if (board) quad(pose, consumer, 0, 0, 1, 1, 0, 0xFFE5DDC6);
        if (!PegboardCanvas.validSize(size)) return;
        float scale = 1F / size;
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            int index = y * size + x;
            if (index >= pixels.length || !BeadPalette.valid(pixels[index] - 1)) continue;
            int rgb = 0xFF000000 | BeadPalette.rgb(pixels[index] - 1);
            // Each cell is 1/size wide, and row y is flipped so row 0 is at the top. With size 16,
            // cell (2, 0) spans x 0.125 to 0.1875 and y 0.9375 to 1.
            quad(pose, consumer, x * scale, 1 - (y + 1) * scale, scale, scale, 0.001F, rgb);
            // The peg dot is 0.16 of a cell, offset by 0.42, so its centre lands on the cell
            // centre (0.42 + 0.08 = 0.5).
            if (board) quad(pose, consumer, (x + 0.42F) * scale, 1 - (y + 0.58F) * scale, scale * 0.16F, scale * 0.16F, 0.002F, 0xFF786C5C);
        }
    }

    /**
     * Draws a 0x66-alpha ghost of each valid reference colour where actual is 0, or everywhere
     * when actual is null. A reference that does not hold exactly size * size entries is ignored.
     */
    private static void reference(PoseStack pose, MultiBufferSource buffers, int size, int[] pixels, int[] actual) {
        if (size <= 0 || pixels.length != size * size) return;
        var consumer = buffers.getBuffer(RenderType.debugQuads());
        float scale = 1F / size;
        for (int index = 0; index < pixels.length; index++)
            if (BeadPalette.valid(pixels[index] - 1) && (actual == null || actual[index] == 0))
                quad(pose, consumer, (index % size) * scale, 1 - (index / size + 1) * scale, scale, scale, 0.003F, 0x66000000 | BeadPalette.rgb(pixels[index] - 1));
    }

    private static void paper(PoseStack pose, MultiBufferSource buffers, ItemStack stack) {
        var consumer = buffers.getBuffer(RenderType.debugQuads());
        // A darker frame 0.04 past the unit square lies behind a cream sheet 0.025 past it; the
        // pattern follows without board or peg dots.
        quad(pose, consumer, -0.04F, -0.04F, 1.08F, 1.08F, -0.001F, 0xFFB9AA87);
        quad(pose, consumer, -0.025F, -0.025F, 1.05F, 1.05F, 0, 0xFFFFF4D8);
        pattern(pose, buffers, BeadPatternPaper.size(stack), BeadPatternPaper.pixels(stack), false);
    }

    public static void artworkFace(PoseStack pose, VertexConsumer consumer,
                                   BeadArtworkGeometry.Face face, int rgb,
                                   float x1, float y1, float x2, float y2) {
        // d is half the bead thickness, so each artwork pixel becomes a slab from z -d to z +d.
        float d = 0.03125F;
        float shade = switch (face) {
            case FRONT, BACK -> 1;
            case TOP -> 0.90F;
            case LEFT, RIGHT -> 0.75F;
            case BOTTOM -> 0.60F;
        };
        // Each channel is scaled and then truncated. For example, 0xC86432 on a LEFT face becomes
        // 150, 75 and 37.
        int r = (int) ((rgb >> 16 & 0xFF) * shade);
        int g = (int) ((rgb >> 8 & 0xFF) * shade);
        int b = (int) ((rgb & 0xFF) * shade);
        int color = 0xFF000000 | r << 16 | g << 8 | b;
        switch (face) {
            case FRONT -> face(pose, consumer, color, x1, y1, d, x2, y1, d, x2, y2, d, x1, y2, d);
            // BACK lists the FRONT corners in mirrored order, which reverses its winding.
            case BACK -> face(pose, consumer, color, x2, y1, -d, x1, y1, -d, x1, y2, -d, x2, y2, -d);
            case TOP -> face(pose, consumer, color, x1, y2, d, x2, y2, d, x2, y2, -d, x1, y2, -d);
            case BOTTOM -> face(pose, consumer, color, x1, y1, -d, x2, y1, -d, x2, y1, d, x1, y1, d);
            case LEFT -> face(pose, consumer, color, x1, y1, -d, x1, y1, d, x1, y2, d, x1, y2, -d);
            case RIGHT -> face(pose, consumer, color, x2, y1, d, x2, y1, -d, x2, y2, -d, x2, y2, d);
        }
    }
    private static void face(PoseStack pose, VertexConsumer c, int color, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4) {
        var matrix = pose.last().pose(); c.addVertex(matrix, x1, y1, z1).setColor(color); c.addVertex(matrix, x2, y2, z2).setColor(color); c.addVertex(matrix, x3, y3, z3).setColor(color); c.addVertex(matrix, x4, y4, z4).setColor(color);
    }
    private BeadRendering() {}

    /**
     * Emits an axis-aligned rectangle at depth z, with corners running anticlockwise from (x, y).
     * The colour must carry its own alpha byte.
     */
    private static void quad(PoseStack pose, VertexConsumer consumer, float x, float y, float w, float h, float z, int color) {
        var matrix = pose.last().pose();
        consumer.addVertex(matrix, x, y, z).setColor(color); consumer.addVertex(matrix, x + w, y, z).setColor(color);
        consumer.addVertex(matrix, x + w, y + h, z).setColor(color); consumer.addVertex(matrix, x, y + h, z).setColor(color);
    }
}
