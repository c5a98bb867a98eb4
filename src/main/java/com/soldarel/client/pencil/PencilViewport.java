/*
 * Draws rocket pencil parts as a small 3D model inside a GUI rectangle, projecting vertices on the
 * CPU rather than through a camera matrix. setParts, bounds and the camera controls only record
 * state and mark it dirty. prepare() lazily fits the model to the box, caches trig values and
 * projects each part's visible faces into screen-space quads. pick() hit-tests those quads by
 * interpolated depth, and draw() renders them with depth testing. When a preview adds a part,
 * draw() also renders a translucent ghost whose quads are cached per preview. Per-shape face lists
 * with precomputed shading are cached in models.
 */
package com.soldarel.client.pencil;

import com.soldarel.content.pencil.RocketPencil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

final class PencilViewport {
    /**
     * Horizontal spacing between cells in x and z; vertical spacing stays one unit per cell.
     */
    private static final float PITCH = 0.62F;
    /**
     * Preview tints: MINT for a valid add, CORAL for an invalid action, and ENCHANTED blended into
     * enchanted parts; removal uses an inline orange.
     */
    private static final int MINT = 0x6AE4B4;
    private static final int CORAL = 0xFA735E;
    private static final int ENCHANTED = 0xC48CFF;

    record Hit(BlockPos cell, Direction side) {
    }

    record Preview(Hit hit, BlockPos target, int color, boolean remove, boolean valid,
                   boolean spent, boolean redstone, boolean enchanted) {
    }

    /**
     * Cache key for models; tip and socket record that the cell above or below is empty.
     */
    private record Shape(int color, boolean tip, boolean socket, boolean spent, boolean redstone) {
    }

    private record Surface(PencilMesh.Face face, int rgb, Direction side) {
    }

    /**
     * Four projected vertices packed as x, y, z triples in 12 floats, in draw order.
     */
    private record Quad(BlockPos cell, Direction side, float[] xyz, int rgb) {
    }

    private final Map<Shape, List<Surface>> models = new HashMap<>();
    private final Map<BlockPos, RocketPencil.Part> partsByPosition = new HashMap<>();
    private final List<Quad> quads = new ArrayList<>();
    private List<RocketPencil.Part> parts = List.of();
    private int x;
    private int y;
    private int w;
    private int h;
    private double yaw;
    private double elevation;
    private double zoom;
    private double panX;
    private double panY;
    private double sinYaw;
    private double cosYaw;
    private double sinEl;
    private double cosEl;
    private double cx;
    private double cy;
    private double cz;
    private double scale;
    private double depthScale;
    /**
     * Set by every camera, bounds or parts change; prepare() rebuilds only while it is set.
     */
    private boolean dirty = true;
    /**
     * The preview the ghost lists were built for; cleared in prepare() so they are rebuilt after
     * quads change.
     */
    private Preview ghostKey;
    private final List<Quad> ghost = new ArrayList<>();
    private final List<Quad> previewSolids = new ArrayList<>();

    PencilViewport() {
        reset();
    }

    void reset() {
        yaw = Math.toRadians(34.0D);
        elevation = Math.toRadians(18.0D);
        zoom = 1.0D;
        panX = panY = 0.0D;
        dirty = true;
    }

    void bounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        dirty = true;
    }

    boolean contains(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    void orbit(double dx, double dy) {
        // Yaw turns 0.014 radians per pixel and wraps into -pi..pi; elevation is clamped to
        // straight up or down.
        yaw = Math.IEEEremainder(yaw - dx * 0.014D, Math.PI * 2.0D);
        elevation = Math.clamp(elevation + dy * 0.014D, -Math.PI / 2.0D, Math.PI / 2.0D);
        dirty = true;
    }

    void pan(double dx, double dy) {
        // Pan stays within one zoomed box size of centre.
        panX = Math.clamp(panX + dx, -w * zoom, w * zoom);
        panY = Math.clamp(panY + dy, -h * zoom, h * zoom);
        dirty = true;
    }

    /**
     * Each scroll step multiplies zoom by 1.18, clamped to 0.35..12, and pan is rescaled so the
     * point under the cursor stays put. For a cursor 20 px right of centre with pan 0 going from
     * zoom 1 to 1.18, panX becomes 20 * (1 - 1.18) = -3.6, and 23.6 - 3.6 = 20.
     */
    void zoom(double steps, double mx, double my) {
        double next = Math.clamp(zoom * Math.pow(1.18D, steps), 0.35D, 12.0D);
        double keep = next / zoom;
        panX = (mx - x - w * 0.5D) * (1.0D - keep) + panX * keep;
        panY = (my - y - h * 0.5D) * (1.0D - keep) + panY * keep;
        zoom = next;
        dirty = true;
    }

    void setParts(List<RocketPencil.Part> next) {
        // An equal list keeps the current projection and caches.
        if (parts.equals(next)) {
            return;
        }
        parts = List.copyOf(next);
        partsByPosition.clear();
        for (RocketPencil.Part part : parts) {
            partsByPosition.put(part.pos(), part);
        }
        dirty = true;
    }

    boolean occupied(BlockPos cell) {
        return partsByPosition.containsKey(cell);
    }

    RocketPencil.Part partAt(BlockPos cell) {
        return partsByPosition.get(cell);
    }

    boolean spent(BlockPos cell) {
        RocketPencil.Part part = partAt(cell);
        // Wear 3 marks a part as spent.
        return part != null && part.wear() == 3;
    }

    /**
     * A spent look is applied only to a tip, meaning a part with nothing above it.
     */
    private Shape shape(BlockPos cell, int color, boolean spent, boolean redstone) {
        boolean tip = !occupied(cell.above());
        boolean socket = !occupied(cell.below());
        return new Shape(color, tip, socket, tip && spent, redstone);
    }

    private void prepare() {
        if (!dirty) {
            return;
        }
        dirty = false;
        ghostKey = null;
        ghost.clear();
        quads.clear();
        if (parts.isEmpty()) {
            return;
        }

        // Bounding box in view units: each part spans 0.38 around its cell centre in x and z, and
        // rises 1 unit, or 1.51 when it is a tip.
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = -minX;
        double maxY = -minX;
        double maxZ = -minX;
        for (RocketPencil.Part part : parts) {
            BlockPos cell = part.pos();
            double px = cell.getX() * PITCH;
            double pz = cell.getZ() * PITCH;
            double r = 0.38F;
            minX = Math.min(minX, px - r);
            maxX = Math.max(maxX, px + r);
            minY = Math.min(minY, cell.getY());
            maxY = Math.max(maxY, cell.getY() + (occupied(cell.above()) ? 1.0F : 1.51F));
            minZ = Math.min(minZ, pz - r);
            maxZ = Math.max(maxZ, pz + r);
        }

        cx = (minX + maxX) * 0.5D;
        cy = (minY + maxY) * 0.5D;
        cz = (minZ + maxZ) * 0.5D;
        double radius = Math.sqrt(sq(maxX - cx) + sq(maxY - cy) + sq(maxZ - cz));
        // Fits the bounding sphere plus a 1.65 margin into the smaller box side, capped at 58 px
        // per unit, then applies zoom. A single part in a 200x200 box has radius about 0.927,
        // giving 200 / 3.503, or about 57.1.
        scale = Math.min(58.0D, Math.min(w, h) / (2.0D * radius + 1.65D)) * zoom;
        // Projected z is 100 plus depth times this factor, so larger models are squeezed more in
        // depth.
        depthScale = 72.0D / (radius + 3.0D);
        sinYaw = Math.sin(yaw);
        cosYaw = Math.cos(yaw);
        sinEl = Math.sin(elevation);
        cosEl = Math.cos(elevation);
        for (RocketPencil.Part part : parts) {
            Shape shape = shape(part.pos(), part.color(), part.wear() == 3, part.redstone());
            project(part.pos(), shape, !part.enchantments().isEmpty(), quads);
        }
    }

    private static double sq(double n) {
        return n * n;
    }

    /**
     * Builds each shape's faces once and bakes in fixed lighting from the normal: darkening toward
     * black by 29 - light * 28, clamped to 0..64. An upward face (light 0.75) darkens by 8, and a
     * -x face (light 0.35) by 19.
     */
    private List<Surface> model(Shape shape) {
        return models.computeIfAbsent(shape, key -> {
            List<Surface> surfaces = new ArrayList<>();
            for (PencilMesh.Face face : PencilMesh.geometry(
                    key.color(), key.tip(), key.socket(), key.spent(), key.redstone())) {
                Direction side = PencilConnections.direction(face.port);
                double light = face.ny * 0.75D - face.nx * 0.35D + face.nz * 0.48D;
                int rgb = mix(face.rgb, 0x000000, Math.clamp((int) (29.0D - light * 28.0D), 0, 64));
                surfaces.add(new Surface(face, rgb, side));
            }
            return surfaces;
        });
    }

    /**
     * Skips faces whose port bit is set in the covered mask, and back faces whose normal points
     * away from the view direction given by yaw and elevation.
     */
    private void project(BlockPos cell, Shape shape, boolean enchanted, List<Quad> result) {
        int covered = PencilConnections.covered(cell, partsByPosition.keySet());
        for (Surface surface : model(shape)) {
            PencilMesh.Face face = surface.face();
            if ((covered & face.port.bit) != 0
                    || (face.nx * sinYaw + face.nz * cosYaw) * cosEl + face.ny * sinEl <= 0.0D) {
                continue;
            }
            float[] v = face.xyz;
            float[] projected = new float[12];
            for (int i = 0; i < 12; i += 3) {
                double dx = cell.getX() * PITCH + v[i] - cx;
                double dy = cell.getY() + v[i + 1] - cy;
                double dz = cell.getZ() * PITCH + v[i + 2] - cz;
                // Vertices are rotated around y by yaw and then tilted by elevation; screen y is
                // flipped because GUI y grows downward.
                double horizontal = sinYaw * dx + cosYaw * dz;
                projected[i] = (float) (x + w * 0.5D + panX + (cosYaw * dx - sinYaw * dz) * scale);
                projected[i + 1] = (float) (y + h * 0.5D + panY - (cosEl * dy - sinEl * horizontal) * scale);
                projected[i + 2] = (float) (100.0D + (cosEl * horizontal + sinEl * dy) * depthScale);
            }
            // Enchanted parts get a 64/255 purple tint.
            int rgb = enchanted ? mix(surface.rgb(), ENCHANTED, 64) : surface.rgb();
            result.add(new Quad(cell, surface.side(), projected, rgb));
        }
    }

    /**
     * Splits each quad into triangles 0-1-2 and 0-2-3 and keeps the one with the highest
     * interpolated z under the cursor; on ties the later quad wins.
     */
    Hit pick(double mx, double my) {
        if (!contains(mx, my)) {
            return null;
        }
        prepare();
        Quad nearest = null;
        double best = Double.NEGATIVE_INFINITY;
        for (Quad q : quads) {
            double z = Math.max(triangleDepth(q.xyz, 0, 3, 6, mx, my),
                    triangleDepth(q.xyz, 0, 6, 9, mx, my));
            if (z > Double.NEGATIVE_INFINITY && z >= best) {
                best = z;
                nearest = q;
            }
        }
        return nearest == null ? null : new Hit(nearest.cell, nearest.side);
    }

    /**
     * Solves barycentric u and t from 2D cross products, rejects near-zero-area triangles and
     * points outside a 1e-7 tolerance, and returns the z interpolated at the point.
     */
    private static double triangleDepth(float[] v, int a, int b, int c, double x, double y) {
        double bx = v[b] - v[a];
        double by = v[b + 1] - v[a + 1];
        double cx = v[c] - v[a];
        double cy = v[c + 1] - v[a + 1];
        double area = bx * cy - by * cx;
        if (Math.abs(area) < 1.0E-7D) {
            return Double.NEGATIVE_INFINITY;
        }
        double dx = x - v[a];
        double dy = y - v[a + 1];
        double u = (dx * cy - dy * cx) / area;
        double t = (bx * dy - by * dx) / area;
        if (u < -1.0E-7D || t < -1.0E-7D || u + t > 1.0000001D) {
            return Double.NEGATIVE_INFINITY;
        }
        return v[a + 2] + u * (v[b + 2] - v[a + 2]) + t * (v[c + 2] - v[a + 2]);
    }

    void draw(GuiGraphics g, Preview preview) {
        prepare();
        if (quads.isEmpty()) {
            return;
        }
        // Pending GUI draws are flushed first so the depth and blend state set below does not
        // affect them.
        g.flush();
        g.enableScissor(x, y, x + w, y + h);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        try {
            // A ghost is shown only for an add whose target cell is empty.
            boolean adding = preview != null && !preview.remove() && !occupied(preview.target());
            if (adding) {
                prepareGhost(preview);
            }
            drawLayer(g.pose().last().pose(), adding ? previewSolids : quads, preview, false);
            if (adding) {
                // The ghost is drawn twice: first depth-only, then in colour with LEQUAL, so only
                // its nearest surface blends and overlapping translucent faces don't darken.
                RenderSystem.colorMask(false, false, false, false);
                drawLayer(g.pose().last().pose(), ghost, preview, true);
                RenderSystem.colorMask(true, true, true, true);
                drawLayer(g.pose().last().pose(), ghost, preview, true);
            }
        } finally {
            // Restores colour writes, culling, blending and scissor even if drawing throws.
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            g.disableScissor();
        }
    }

    private void prepareGhost(Preview preview) {
        if (preview.equals(ghostKey)) {
            return;
        }
        ghost.clear();
        Shape shape = shape(preview.target(), preview.color(), preview.spent(), preview.redstone());
        project(preview.target(), shape, preview.enchanted(), ghost);
        previewSolids.clear();
        for (Quad q : quads) {
            // Leaves out the top or bottom faces of parts that touch the target along y, so they
            // don't show through the translucent ghost.
            if (q.side.getAxis() == Direction.Axis.Y && q.cell.relative(q.side).equals(preview.target())) {
                continue;
            }
            previewSolids.add(q);
        }
        ghostKey = preview;
    }

    private static void drawLayer(Matrix4f pose, List<Quad> faces, Preview preview, boolean translucent) {
        if (faces.isEmpty()) {
            return;
        }
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (Quad q : faces) {
            int rgb = q.rgb;
            int alpha = 0xFF;
            if (preview != null) {
                // The ghost is mixed 148/255 toward the ink at alpha 148, existing quads of the
                // target cell 152/255, and the hovered face 95/255.
                int ink = !preview.valid() ? CORAL : preview.remove() ? 0xFFBD64 : MINT;
                if (translucent) {
                    rgb = mix(rgb, ink, 148);
                    alpha = 148;
                } else if (q.cell.equals(preview.target())) {
                    rgb = mix(rgb, ink, 152);
                } else if (q.cell.equals(preview.hit().cell()) && q.side == preview.hit().side()) {
                    rgb = mix(rgb, ink, 95);
                }
            }
            // mix() drops alpha, so the alpha chosen here goes into the top byte.
            int argb = alpha << 24 | rgb;
            for (int i = 0; i < 12; i += 3) {
                buffer.addVertex(pose, q.xyz[i], q.xyz[i + 1], q.xyz[i + 2]).setColor(argb);
            }
        }
        MeshData batch = buffer.build();
        if (batch != null) {
            BufferUploader.drawWithShader(batch);
        }
    }

    /**
     * Linear blend by amount/255 that computes red and blue in one multiply and green in another;
     * mix(0xFF0000, 0, 64) gives 0xFF * 191 / 256 = 0xBE0000, and the alpha byte comes out zero.
     */
    private static int mix(int rgb, int other, int amount) {
        int inv = 255 - amount;
        int rbPart = ((rgb & 0x00FF00FF) * inv + (other & 0x00FF00FF) * amount >>> 8) & 0x00FF00FF;
        int gPart = ((rgb & 0x0000FF00) * inv + (other & 0x0000FF00) * amount >>> 8) & 0x0000FF00;
        return rbPart | gPart;
    }
}
