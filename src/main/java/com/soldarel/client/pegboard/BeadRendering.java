/*
 * Bead rendering draws flat coloured quads for pegboard content: the pattern grid shared by the
 * table and the paper, a faint target overlay, a colour stock box, and thick per-face artwork
 * beads. Pattern pixels hold a palette index plus one, so zero, or any value whose index the
 * palette rejects, leaves a cell empty. Layers are separated by small z offsets, from the board at
 * 0 up to the paper overlay at 0.004, so they draw over each other without fighting. The table
 * renderer and the two item renderers each set up a PoseStack transform, then call the shared
 * helpers in a fixed layering order.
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

import org.joml.Matrix4f;

/** Shared item/block-entity bead quad renderer. */
public final class BeadRendering {
    private BeadRendering() {}
    /**
     * Emits an axis-aligned rectangle from (x, y) to (x + w, y + h) at depth z, with its four
     * corners transformed by the current pose.
     */
    private static void quad(PoseStack pose, VertexConsumer vertex, float x, float y, float w, float h,
                             float z, int color) {
        Matrix4f m = pose.last().pose();
        vertex.addVertex(m, x, y, z).setColor(color);
        vertex.addVertex(m, x + w, y, z).setColor(color);
        vertex.addVertex(m, x + w, y + h, z).setColor(color);
        vertex.addVertex(m, x, y + h, z).setColor(color);
    }

    /**
     * Fills a unit square with size-by-size cells, with row 0 at the top.
     */
    public static void pattern(PoseStack pose, MultiBufferSource buffers, int size, int[] pixels, boolean boardBack) {
        VertexConsumer v = buffers.getBuffer(RenderType.debugQuads());
        // The board backing is drawn even when size fails validation, so an invalid canvas shows
        // as a blank board.
        if (boardBack) quad(pose, v, 0, 0, 1, 1, 0, 0xFFE5DDC6);
        if (!PegboardCanvas.validSize(size)) return;
        float cell = 1f / size;
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            int i = y * size + x;
            // Skips pixels beyond the end of a short array, as well as empty or out-of-palette
            // entries.
            if (i >= pixels.length || !BeadPalette.valid(pixels[i] - 1)) continue;
            int color = 0xFF000000 | BeadPalette.rgb(pixels[i] - 1);
            // Row y is flipped: with size 16 each cell is 0.0625, and row 0 spans 0.9375 to 1.
            quad(pose, v, x * cell, 1f - (y + 1) * cell, cell, cell, 0.001f, color);
            // Draws a peg hole 16% of the cell wide, centred by starting at 0.42 of the cell on
            // each axis, since 0.42 plus half of 0.16 is 0.5.
            if (boardBack) quad(pose, v, (x + 0.42f) * cell, 1f - (y + 0.58f) * cell, cell * 0.16f, cell * 0.16f, 0.002f, 0xFF786C5C);
        }
    }

    /** Translucent target pattern, drawn only over cells that have no bead placed yet. */
    private static void reference(PoseStack pose, MultiBufferSource buffers, int size, int[] pixels, int[] placed) {
        // Requires exactly size squared pixels; any other length draws nothing.
        if (size <= 0 || pixels.length != size * size) return;
        VertexConsumer v = buffers.getBuffer(RenderType.debugQuads());
        float cell = 1f / size;
        for (int i = 0; i < pixels.length; i++) {
            // A null placed array lets every valid reference cell draw; otherwise, any cell with a
            // nonzero placed value is hidden.
            if (!BeadPalette.valid(pixels[i] - 1) || (placed != null && placed[i] != 0)) continue;
            // Index i maps to column i % size and row i / size, flipped the same way as in
            // pattern. Alpha 0x66 makes the overlay translucent.
            quad(pose, v, (i % size) * cell, 1f - (i / size + 1) * cell, cell, cell, 0.003f,
                    0x66000000 | BeadPalette.rgb(pixels[i] - 1));
        }
    }

    private static void paper(PoseStack pose, MultiBufferSource buffers, ItemStack blueprint) {
        VertexConsumer v = buffers.getBuffer(RenderType.debugQuads());
        // Draws a darker border 0.04 past each edge, then a lighter sheet 0.025 past each edge,
        // beneath a pattern drawn without board backing or peg holes.
        quad(pose, v, -0.04f, -0.04f, 1.08f, 1.08f, -0.001f, 0xFFB9AA87);
        quad(pose, v, -0.025f, -0.025f, 1.05f, 1.05f, 0, 0xFFFFF4D8);
        pattern(pose, buffers, BeadPatternPaper.size(blueprint), BeadPatternPaper.pixels(blueprint), false);
    }

    public static final class Table implements BlockEntityRenderer<PegboardTableBlockEntity> {
        public Table(BlockEntityRendererProvider.Context ignored) {}
        @Override public void render(PegboardTableBlockEntity be, float partialTick, PoseStack pose,
                                     MultiBufferSource buffers, int packedLight, int packedOverlay) {
            pose.pushPose();
            // Moves to the tabletop, lays the unit square flat by turning it -90 degrees about x,
            // and stretches it to 0.60 by 0.86 of a block.
            pose.translate(0.34, 1.006, 0.93);
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            pose.scale(0.60f, 0.86f, 1f);
            // A canvas of size 0 draws no board at all.
            if (be.canvas.size() > 0) {
                pattern(pose, buffers, be.canvas.size(), be.canvas.pixels(), true);
                reference(pose, buffers, be.canvas.size(), be.referencePixels(), be.canvas.pixels());
                // The paper flag covers the board with a translucent sheet on the highest layer.
                if (be.canvas.paper()) quad(pose, buffers.getBuffer(RenderType.debugQuads()), 0, 0, 1, 1, 0.004f, 0xAAFFFFEB);
            }
            pose.popPose();

            // The reference paper is drawn only when a sheet is present, propped at -65 degrees
            // and scaled to 0.22.
            if (!be.referencePaper().isEmpty()) {
                pose.pushPose();
                pose.translate(0.07, 1.25, 0.30);
                pose.mulPose(Axis.XP.rotationDegrees(-65f));
                pose.scale(0.22f, 0.22f, 0.22f);
                paper(pose, buffers, be.referencePaper());
                pose.popPose();
            }

            if (be.canvas.box()) {
                pose.pushPose();
                pose.translate(0.04F, 1.008, 0.91F);
                pose.mulPose(Axis.XP.rotationDegrees(-90f));
                pose.scale(0.26f, 0.82f, 1f);
                VertexConsumer v = buffers.getBuffer(RenderType.debugQuads());
                quad(pose, v, 0, 0, 1, 1, 0, 0xFF55483C);
                int[] colors = be.canvas.colors(); int[] counts = be.canvas.stock();
                // The grid shape comes from the colour count. Row order is flipped so that colour
                // 0 sits at the top left.
                int columns = PegboardCanvas.boxColumns(colors.length), rows = PegboardCanvas.boxRows(colors.length);
                float w = 1f / columns, h = 1f / rows;
                // Each swatch is inset 0.015 on every side; with 4 columns, a slot is 0.25 wide
                // and its swatch 0.22. Colours with no stock left draw in flat grey instead of
                // their palette colour.
                for (int i = 0; i < colors.length; i++) quad(pose, v, (i % columns) * w + 0.015f,
                        (rows - 1 - i / columns) * h + 0.015f, w - 0.03f, h - 0.03f, 0.002f,
                        0xFF000000 | (counts[i] > 0 ? BeadPalette.rgb(colors[i]) : 0x82786B));
                pose.popPose();
            }
        }
    }

    public static final class Artwork extends BlockEntityWithoutLevelRenderer {
        public Artwork() { super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels()); }
        @Override public void renderByItem(ItemStack stack, ItemDisplayContext transform, PoseStack pose,
                                           MultiBufferSource buffers, int packedLight, int packedOverlay) {
            CompoundTag tag = PegboardItem.data(stack);
            // Width and Height take precedence over a single Size tag. If none exist,
            // CompoundTag.getInt yields 0, which then fails validation below.
            int width = tag.contains("Width") ? tag.getInt("Width") : tag.getInt("Size");
            int height = tag.contains("Height") ? tag.getInt("Height") : tag.getInt("Size");
            int[] pixels = PegboardData.pixels(tag);
            // A rescaled artwork shrinks to 0.88 and is centred by an offset of 0.06 on each side.
            float scale = PegboardItem.needRescale(tag) ? 0.88f : 1f;
            float offset = (1f - scale) * 0.5f;
            pose.pushPose();
            // In the FIXED display context, the artwork turns 180 degrees about the block's
            // vertical centre line.
            if (transform == ItemDisplayContext.FIXED) {
                pose.translate(0.5, 0.5, 0.5);
                pose.mulPose(Axis.YP.rotationDegrees(180f));
                pose.translate(-0.5, -0.5, -0.5);
            }
            // Moving to z 0.5 centres the bead thickness within the item's depth.
            pose.translate(offset, offset, 0.5);
            pose.scale(scale, scale, 1f);
            // Invalid dimensions fall back to a small built-in 4x4 pattern.
            if (!BeadArtworkPattern.valid(width, height)) {
                width = 4;
                height = 4;
                pixels = BeadPalette.legacyPixels(new byte[] {
                        0, 1, 1, 0,
                        1, 5, 5, 1,
                        1, 5, 5, 1,
                        0, 1, 1, 0
                });
            }
            VertexConsumer vertex = buffers.getBuffer(RenderType.debugQuads());
            // The geometry visitor reports each face with a palette index and a rectangle, and
            // each one becomes a shaded quad.
            BeadArtworkGeometry.visit(width, height, pixels, (face, color, x0, y0, x1, y1) ->
                    artworkFace(pose, vertex, face, BeadPalette.rgb(color), x0, y0, x1, y1));
            pose.popPose();
        }
    }

    public static final class PatternPaper extends BlockEntityWithoutLevelRenderer {
        public PatternPaper() { super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels()); }
        @Override public void renderByItem(ItemStack stack, ItemDisplayContext transform, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
            pose.pushPose(); pose.translate(0.07, 0.07, 0.5); pose.scale(0.86f, 0.86f, 1f);
            paper(pose, buffers, stack); pose.popPose();
        }
    }

    /** Emits one shaded quad for the given face of an artwork bead region. */
    public static void artworkFace(PoseStack pose, VertexConsumer vertex, BeadArtworkGeometry.Face face,
                                   int rgb, float x0, float y0, float x1, float y1) {
        // Beads extend 1/32 to either side of the plane, making them 1/16 thick in total.
        float z = 0.5f / 16f;
        float shade = switch (face) {
            case FRONT, BACK -> 1.0f;
            case TOP -> 0.90f;
            case LEFT, RIGHT -> 0.75f;
            case BOTTOM -> 0.60f;
        };
        // Each channel is scaled by the shade and truncated. For example, rgb 0x804020 on a LEFT
        // face at 0.75 gives 0xFF603018.
        int color = 0xFF000000
                | ((int) (((rgb >> 16) & 0xFF) * shade) << 16)
                | ((int) (((rgb >> 8) & 0xFF) * shade) << 8)
                | (int) ((rgb & 0xFF) * shade);
        switch (face) {
            case FRONT -> face(pose, vertex, color, x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z);
            // BACK lists its corners in the reverse order of FRONT, so the two faces wind in
            // opposite directions. Each side face joins the front and back planes along one edge
            // of the rectangle.
            case BACK -> face(pose, vertex, color, x1, y0, -z, x0, y0, -z, x0, y1, -z, x1, y1, -z);
            case TOP -> face(pose, vertex, color, x0, y1, z, x1, y1, z, x1, y1, -z, x0, y1, -z);
            case LEFT -> face(pose, vertex, color, x0, y0, -z, x0, y0, z, x0, y1, z, x0, y1, -z);
            case RIGHT -> face(pose, vertex, color, x1, y0, z, x1, y0, -z, x1, y1, -z, x1, y1, z);
            case BOTTOM -> face(pose, vertex, color, x0, y0, -z, x1, y0, -z, x1, y0, z, x0, y0, z);
        }
    }

    private static void face(PoseStack pose, VertexConsumer vertex, int color,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        // Unlike quad, this takes four arbitrary corners, so it can build faces that are not
        // parallel to the x-y plane.
        Matrix4f matrix = pose.last().pose();
        vertex.addVertex(matrix, x0, y0, z0).setColor(color);
        vertex.addVertex(matrix, x1, y1, z1).setColor(color);
        vertex.addVertex(matrix, x2, y2, z2).setColor(color);
        vertex.addVertex(matrix, x3, y3, z3).setColor(color);
    }
}
