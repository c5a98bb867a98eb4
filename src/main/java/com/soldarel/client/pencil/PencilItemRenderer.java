/*
 * Builds, caches and draws a rocket pencil item from the parts listed on its stack. Both
 * renderByItem and drawCursor go through layoutFor, which reuses the last Layout when the same
 * list object comes back and otherwise looks one up in a small access-ordered cache keyed by
 * VisualKey. A Layout, built once per visible appearance, places each part's PencilMesh faces at
 * its cell, drops faces hidden by a neighbour, and records world bounds and bounds in the rotated
 * GUI axes. place then scales and centres for the display context, and emit writes the quads into
 * the vertex buffer.
 */
package com.soldarel.client.pencil;

import com.soldarel.Soldarel;
import com.soldarel.content.pencil.RocketPencil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders a rocket pencil item as its assembled parts: a fixed angled view in the GUI and a
 * scaled, centered model in other contexts. Layouts are cached by visible appearance.
 */
public final class PencilItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Every quad of every layout goes through this one solid entity render type; per-face colours
     * are written as vertex colours in emit.
     */
    private final RenderType plastic = RenderType.entitySolid(Soldarel.id("textures/item/rocket_pencil_resin.png"));

    /**
     * The third constructor argument makes the map access-ordered, so computeIfAbsent moves a hit
     * to the end and removeEldestEntry drops the least recently used layout once a 65th entry is
     * inserted, keeping at most 64.
     */
    private final Map<VisualKey, Layout> layouts = new LinkedHashMap<>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<VisualKey, Layout> eldest) {
            return size() > 64;
        }
    };
    /**
     * Identity memo in front of the cache: layoutFor compares by reference, so repeated calls with
     * the very same list skip building and hashing a VisualKey. Both fields are set together and
     * only in layoutFor.
     */
    private List<RocketPencil.Part> lastParts;
    private Layout lastLayout;

    PencilItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext display, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        List<RocketPencil.Part> parts = RocketPencil.parts(stack);
        // Layout's constructor calls getFirst, so an empty part list must never reach layoutFor.
        if (parts.isEmpty()) return;
        Layout layout = layoutFor(parts);

        // getFoilBufferDirect layers the enchantment glint over the plastic buffer when the stack
        // has foil.
        VertexConsumer buffer = ItemRenderer.getFoilBufferDirect(
                buffers, plastic, false, stack.hasFoil());
        // Push and pop in try/finally keep the caller's pose stack balanced even if place or emit
        // throws.
        pose.pushPose();
        try {
            // Center the model in the item's unit cell.
            pose.translate(0.5f, 0.5f, 0.5f);
            // place only changes the pose, and emit then reads the combined matrix from
            // pose.last(), so this order is required.
            layout.place(display, pose);
            layout.emit(pose.last(), buffer, light, overlay);
        } finally {
            pose.popPose();
        }
    }

    private Layout layoutFor(List<RocketPencil.Part> parts) {
        // A different list with the same appearance still hits the existing cache entry and only
        // refreshes the memo; only a new appearance builds a Layout.
        if (parts != lastParts) {
            lastLayout = layouts.computeIfAbsent(new VisualKey(parts), key -> new Layout(key.parts()));
            lastParts = parts;
        }
        return lastLayout;
    }

    private static boolean spent(RocketPencil.Part part) {
        // A wear of exactly 3 counts as spent; any other wear looks the same as an unworn part.
        return part.wear() == 3;
    }

    /**
     * Layout cache key that compares only what affects the visible geometry: each part's
     * position, color, redstone flag and spent state, in order.
     */
    private record VisualKey(List<RocketPencil.Part> parts) {
        /**
         * Parts that differ only in data outside position and appearance compare equal, so they
         * share one cached Layout.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof VisualKey key) || parts.size() != key.parts.size()) {
                return false;
            }

            for (int i = 0; i < parts.size(); ++i) {
                RocketPencil.Part a = parts.get(i);
                RocketPencil.Part b = key.parts.get(i);
                if (!a.pos().equals(b.pos()) || appearance(a) != appearance(b)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Combines the same two values equals compares, in the same order, so equal keys always
         * hash alike.
         */
        @Override public int hashCode() {
            int hash = 1;
            for (RocketPencil.Part part : parts) {
                hash = 31 * hash + part.pos().hashCode();
                hash = 31 * hash + appearance(part);
            }
            return hash;
        }

        private static int appearance(RocketPencil.Part part) {
            // Packs colour above two flag bits: colour 5 with redstone and not spent gives 5 << 2
            // | 2 = 22.
            return part.color() << 2 | (part.redstone() ? 2 : 0) | (spent(part) ? 1 : 0);
        }
    }

    /** Cursor preview uses the same model and scaling basis as the inventory item. */
    void drawCursor(GuiGraphics graphics, ItemStack stack, int x, int y, boolean erase) {
        List<RocketPencil.Part> parts = RocketPencil.parts(stack);
        if (parts.isEmpty()) {
            return;
        }

        Layout layout = layoutFor(parts);
        // Both anchors are already in GUI axes, so they can be compared directly with the guiX and
        // guiY centres.
        Vector3f anchor = erase ? layout.tailPoint : layout.writingPoint;
        // GUI-axis units times guiScale give fractions of the 16-pixel item square. For example, a
        // largest GUI span of 2 gives a guiScale of 0.48 and 7.68 pixels per unit, before the 2.25
        // zoom.
        float pixelsPerBlock = 16f * layout.guiScale();

        PoseStack pose = graphics.pose();
        pose.pushPose();
        try {
            pose.translate(x, y, 200);
            if (!erase) {
                pose.mulPose(Axis.ZP.rotationDegrees(180));
            }
            pose.scale(2.25f, 2.25f, 1);

            // This runs after the rotation and scale, so it is in item pixel space and moves the
            // anchor onto (x, y) whether or not the item is flipped; screen Y grows downward,
            // hence the reversed subtraction for Y.
            pose.translate(
                    -((anchor.x - layout.guiX.center()) * pixelsPerBlock),
                    -((layout.guiY.center() - anchor.y) * pixelsPerBlock),
                    0);
            // Drawing at -8, -8 centres the 16-pixel item on the translated origin.
            graphics.renderItem(stack, -8, -8);
        } finally {
            pose.popPose();
        }
    }

    /** Closed axis interval; encodes emptiness as an explicitly ordered sentinel pair. */
    private static final class Bounds {
        /**
         * Starting at +infinity and -infinity lets the first include set both ends; a Bounds that
         * was never included gives a span and centre that are not finite.
         */
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;

        void include(float lo, float hi) {
            min = Math.min(min, lo);
            max = Math.max(max, hi);
        }

        float span() { return max - min; }
        float center() { return (min + max) * 0.5f; }
    }

    /** One visible-geometry transform shared by all item contexts and held-cursor feedback. */
    private static final class Layout {
        private static final Quaternionf GUI_ANGLE = new Quaternionf()
                .rotateZ((float) Math.toRadians(-37.0))
                .rotateX((float) Math.toRadians(16.0))
                .rotateY((float) Math.toRadians(-28.0));
        /**
         * JOML's (m00, m10, m20) row yields the rotated X of a point, (m01, m11, m21) the rotated
         * Y and (m02, m12, m22) the depth; projectGui and place rely on this.
         */
        private static final Matrix3f GUI_AXES = new Matrix3f().rotation(GUI_ANGLE);

        final PencilMesh.Face[] faces;
        /**
         * Parallel to faces: 12 floats per face, its four corners already offset to their cell, in
         * the order emit walks them.
         */
        final float[] positions;
        final Bounds x = new Bounds();
        final Bounds y = new Bounds();
        final Bounds z = new Bounds();
        final Bounds guiX = new Bounds();
        final Bounds guiY = new Bounds();
        final Vector3f writingPoint;
        final Vector3f tailPoint;

        Layout(List<RocketPencil.Part> parts) {
            // Every occupied cell is collected first, so PencilConnections.covered can check
            // neighbours in any direction; its result is read as a mask of Port bits.
            Set<BlockPos> occupied = new HashSet<>();
            for (RocketPencil.Part part : parts) {
                occupied.add(part.pos());
            }

            ArrayList<PencilMesh.Face> visibleFaces = new ArrayList<>();
            FloatArrayList placedPositions = new FloatArrayList();
            // The nib is the highest part; on a tie in Y, a non-spent part replaces a spent nib,
            // and otherwise the earlier part wins. The tail is the first lowest part.
            RocketPencil.Part nib = parts.getFirst();
            RocketPencil.Part tail = nib;
            for (RocketPencil.Part part : parts) {
                BlockPos pos = part.pos();
                if (pos.getY() > nib.pos().getY()
                        || pos.getY() == nib.pos().getY() && spent(nib) && !spent(part)) {
                    nib = part;
                }
                if (pos.getY() < tail.pos().getY()) {
                    tail = part;
                }

                int masked = PencilConnections.covered(pos, occupied);
                boolean tip = (masked & PencilMesh.Port.TIP.bit) == 0;
                boolean socket = (masked & PencilMesh.Port.SOCKET.bit) == 0;
                // Cells sit SIDE_PITCH apart horizontally and one whole unit apart vertically.
                float px = pos.getX() * PencilMesh.SIDE_PITCH;
                float py = pos.getY();
                float pz = pos.getZ() * PencilMesh.SIDE_PITCH;
                PencilMesh.Face[] meshFaces = PencilMesh.geometry(
                        part.color(), tip, socket, spent(part), part.redstone());

                for (PencilMesh.Face face : meshFaces) {
                    if ((masked & face.port.bit) != 0) {
                        continue;
                    }
                    visibleFaces.add(face);
                    for (int i = 0; i < face.xyz.length; i += 3) {
                        placedPositions.add(px + face.xyz[i]);
                        placedPositions.add(py + face.xyz[i + 1]);
                        placedPositions.add(pz + face.xyz[i + 2]);
                    }
                }

                float halfWidth = PencilMesh.HALF_WIDTH;
                // An exposed tip raises the part's box to TIP_HEIGHT; otherwise it ends at the
                // cell top.
                float height = tip ? PencilMesh.TIP_HEIGHT : 1;
                x.include(px - halfWidth, px + halfWidth);
                y.include(py, py + height);
                z.include(pz - halfWidth, pz + halfWidth);

                // Project the part's box onto the GUI axes directly instead of transforming
                // all eight corners.
                projectGui(guiX, px, py, pz, halfWidth, height, GUI_AXES.m00(), GUI_AXES.m10(), GUI_AXES.m20());
                projectGui(guiY, px, py, pz, halfWidth, height, GUI_AXES.m01(), GUI_AXES.m11(), GUI_AXES.m21());
            }

            faces = visibleFaces.toArray(PencilMesh.Face[]::new);
            positions = placedPositions.toFloatArray();
            // A spent nib writes from the lead seat height, any other from the full tip height;
            // the tail anchor is the base of the lowest cell.
            writingPoint = guiEnd(nib.pos(), spent(nib) ? PencilMesh.FERRULE_HEIGHT : PencilMesh.TIP_HEIGHT);
            tailPoint = guiEnd(tail.pos(), 0);
        }

        void emit(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay) {
            Matrix4f matrix = pose.pose();
            Vector3f position = new Vector3f();
            Vector3f normal = new Vector3f();
            int p = 0;
            for (PencilMesh.Face face : faces) {
                pose.transformNormal(face.nx, face.ny, face.nz, normal);
                // Forces full alpha, since face colours carry only RGB.
                int color = 0xFF000000 | face.rgb;
                for (int corner = 0; corner < 4; ++corner, p += 3) {
                    matrix.transformPosition(positions[p], positions[p + 1], positions[p + 2], position);
                    // U comes from x + z and V from the face's local Y, before the cell offset, so
                    // every cell maps the texture the same way along its length.
                    buffer.addVertex(position.x, position.y, position.z, color,
                            face.u[corner], face.xyz[corner * 3 + 1], overlay, light,
                            normal.x, normal.y, normal.z);
                }
            }
        }

        private static Vector3f guiEnd(BlockPos pos, float height) {
            return GUI_AXES.transform(new Vector3f(
                    pos.getX() * PencilMesh.SIDE_PITCH, pos.getY() + height,
                    pos.getZ() * PencilMesh.SIDE_PITCH));
        }

        float guiScale() {
            // Fits the larger GUI extent into 0.96 of the item square; a largest span of 2.5 gives
            // a scale of 0.384.
            return 0.96f / Math.max(guiX.span(), guiY.span());
        }

        private static void projectGui(
                Bounds axis, float px, float py, float pz, float halfWidth, float height,
                float xWeight, float upWeight, float zWeight) {
            // Projects the box centre onto the axis, then adds the box's half extents weighted by
            // the absolute axis weights. For weights (0.6, 0.8, 0), half width 0.38 and height 1,
            // the radius is 0.6 × 0.38 + 0.8 × 0.5 = 0.628.
            float center = xWeight * px + upWeight * (py + height * 0.5f) + zWeight * pz;
            float radius = (Math.abs(xWeight) + Math.abs(zWeight)) * halfWidth
                    + Math.abs(upWeight) * height * 0.5f;
            axis.include(center - radius, center + radius);
        }

        void place(ItemDisplayContext display, PoseStack pose) {
            if (display == ItemDisplayContext.GUI) {
                float scale = guiScale();
                pose.scale(scale, scale, scale);

                // Translate along view Z before applying the rotation so depth is measured in the
                // same axis system whose X/Y positions are centered above.
                float depth = GUI_AXES.m02() * x.center()
                        + GUI_AXES.m12() * y.center()
                        + GUI_AXES.m22() * z.center();
                pose.translate(-guiX.center(), -guiY.center(), -depth);
                pose.mulPose(GUI_ANGLE);
                return;
            }

            boolean held = display.firstPerson()
                    || display == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                    || display == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            float span = Math.max(y.span(), Math.max(x.span(), z.span()));
            // FIXED fits the largest span into 0.94. Other contexts use 1.48 / span but never more
            // than 0.155: a span of 5 gives 0.155, a span of 12 gives about 0.123.
            float scale = display == ItemDisplayContext.FIXED
                    ? 0.94f / span : Math.min(0.155f, 1.48f / span);
            pose.scale(scale, scale, scale);
            // Held contexts grip the model 34% of the way up from its base, not at its centre.
            pose.translate(
                    -x.center(),
                    -(held ? y.min + y.span() * 0.34f : y.center()),
                    -z.center());
        }
    }
}
