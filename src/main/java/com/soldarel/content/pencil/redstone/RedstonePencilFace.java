/*
 * Maps points on the six faces of blocks onto 8x8 pixel grids held as 64-bit bitboards, with pixel
 * index row * SIZE + column, columns running along the face's u axis and rows along its v axis.
 * pixel turns a hit vector into an index, component flood-fills inked pixels, and stroke turns two
 * cells into the ordered cells between them. Strokes within one plane are drawn in plane-wide
 * coordinates spanning many blocks. Strokes across a fold use the precomputed EDGES table to cross
 * a shared rim onto the adjoining face.
 */
package com.soldarel.content.pencil.redstone;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public record RedstonePencilFace(BlockPos pos, Direction side) {
    public static final int SIZE = 8;
    public static final int PIXELS = SIZE * SIZE;

    /**
     * Column 0 (bits 0, 8, ..., 56) and column 7 (bits 7, 15, ..., 63); rows 0 and 7 are the masks
     * 0xFF and 0xFF00000000000000 used in rim.
     */
    private static final long WEST_RIM = 0x0101010101010101L;
    private static final long EAST_RIM = 0x8080808080808080L;
    /**
     * Twelve edges per side, built once: for each of the four tangents, the flat continuation, the
     * fold onto the same block, and the fold onto a diagonal block.
     */
    private static final Map<Direction, List<Edge>> EDGES = createEdges();

    public ChunkPos chunk() {
        return new ChunkPos(pos);
    }

    /**
     * Example: on an UP face (u = X, v = Z) of block (10, 64, 3), a hit at x 10.3, z 3.9 gives
     * column 2 and row 7, so pixel 58.
     */
    public int pixel(Vec3 hit) {
        Direction.Axis u = uAxis(side);
        Direction.Axis v = vAxis(side);
        int column = cell(u.choose(hit.x, hit.y, hit.z) - u.choose(pos.getX(), pos.getY(), pos.getZ()));
        int row = cell(v.choose(hit.x, hit.y, hit.z) - v.choose(pos.getX(), pos.getY(), pos.getZ()));
        return row * SIZE + column;
    }

    /**
     * East and west faces use Z for u, and up and down faces use Z for v; all other cases use X
     * for u and Y for v.
     */
    public static Direction.Axis uAxis(Direction side) {
        return side.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }

    public static Direction.Axis vAxis(Direction side) {
        return side.getAxis() == Direction.Axis.Y ? Direction.Axis.Z : Direction.Axis.Y;
    }

    List<Edge> edges() {
        return EDGES.get(side);
    }

    static long bit(int pixel) {
        return 1L << pixel;
    }

    // Flood fill over the 8x8 bitboard: grows from start through orthogonally adjacent inked pixels.
    static long component(long ink, long start) {
        // start is always in the result even if its bits are not inked; only later waves are
        // masked by ink.
        long filled = 0;
        long edge = start;
        while (edge != 0) {
            filled |= edge;
            // Column 0 is cleared before shifting right and column 7 before shifting left, so no
            // bit wraps into the next row; vertical shifts just drop bits off either end of the
            // long.
            long neighbours = (edge & 0xFEFEFEFEFEFEFEFEL) >>> 1
                    | (edge & 0x7F7F7F7F7F7F7F7FL) << 1
                    | edge >>> SIZE
                    | edge << SIZE;
            edge = neighbours & ink & ~filled;
        }
        return filled;
    }

    /**
     * Returns covered cells in drawing order without duplicates; if the faces are neither coplanar
     * nor joined by an edge, only the end cell is returned.
     */
    static List<Cell> stroke(Cell from, Cell to) {
        LinkedHashSet<Cell> cells = new LinkedHashSet<>();
        RedstonePencilFace fromFace = from.face();
        RedstonePencilFace toFace = to.face();
        if (fromFace.side == toFace.side) {
            // Faces with the same side share a plane only when their blocks agree on the normal
            // axis; one line in global coordinates then covers every block between them.
            Direction.Axis depth = fromFace.side.getAxis();
            int offset = depth.choose(
                    fromFace.pos.getX() - toFace.pos.getX(),
                    fromFace.pos.getY() - toFace.pos.getY(),
                    fromFace.pos.getZ() - toFace.pos.getZ());
            if (offset == 0) {
                line(cells, fromFace,
                        fromFace.globalU(from.pixel()), fromFace.globalV(from.pixel()),
                        toFace.globalU(to.pixel()), toFace.globalV(to.pixel()));
                return List.copyOf(cells);
            }
        }

        // Faces meet at a shared edge: draw to a seam pixel on the rim, then continue on the other face.
        for (Edge edge : fromFace.edges()) {
            if (!edge.target(fromFace).equals(toFace)) {
                continue;
            }
            // Lowest pixel of the source rim, whose index along the rim is zero.
            int firstSource = Long.numberOfTrailingZeros(edge.rim);
            int sourceStride = (edge.rim & 0xFFL) != edge.rim && (edge.rim & 0xFF00000000000000L) != edge.rim
                    ? SIZE : 1;
            // Start pixel's position along the rim: its column for a row rim, its row for a column
            // rim.
            int sourceOffset = sourceStride == 1 ? from.pixel() % SIZE : from.pixel() / SIZE;
            int firstTarget = edge.targetPixel(firstSource);
            int secondTarget = edge.targetPixel(firstSource + sourceStride);
            // Stepping one pixel along the source rim reveals the target rim's stride, 1 or SIZE,
            // which decides how to read the end pixel's position.
            int targetStride = secondTarget - firstTarget;
            int targetOffset = targetStride == 1 ? to.pixel() % SIZE : to.pixel() / SIZE;
            int seamLine = (sourceOffset + targetOffset) / 2;
            int seamSource = firstSource + seamLine * sourceStride;
            int seamTarget = edge.targetPixel(seamSource);
            line(cells, fromFace,
                    fromFace.globalU(from.pixel()), fromFace.globalV(from.pixel()),
                    fromFace.globalU(seamSource), fromFace.globalV(seamSource));
            line(cells, toFace,
                    toFace.globalU(seamTarget), toFace.globalV(seamTarget),
                    toFace.globalU(to.pixel()), toFace.globalV(to.pixel()));
            return List.copyOf(cells);
        }
        return List.of(to);
    }

    // Bresenham line in plane coordinates; long jumps only mark the end pixel.
    private static void line(LinkedHashSet<Cell> cells, RedstonePencilFace face, int x, int y, int endX, int endY) {
        int dx = Math.abs(endX - x);
        int dy = Math.abs(endY - y);
        // Gaps over 32 plane pixels (four blocks) are not traced.
        if (dx + dy > SIZE * 4) {
            cells.add(face.at(endX, endY));
            return;
        }
        int directionX = Integer.signum(endX - x);
        int directionY = Integer.signum(endY - y);
        int error = dx - dy;
        cells.add(face.at(x, y));
        // Each axis step adds its own cell, so a diagonal move yields two cells and consecutive
        // cells are orthogonal neighbours, the adjacency component floods over.
        while (x != endX || y != endY) {
            int doubled = 2 * error;
            if (doubled > -dy) {
                error -= dy;
                x += directionX;
                cells.add(face.at(x, y));
            }
            if (doubled < dx) {
                error += dx;
                y += directionY;
                cells.add(face.at(x, y));
            }
        }
    }

    private Cell at(int globalU, int globalV) {
        Direction.Axis u = uAxis(side);
        Direction.Axis v = vAxis(side);
        Direction.Axis normal = side.getAxis();
        // floorDiv and floorMod keep negative coordinates right: global u of -1 lies in block -1
        // at column 7.
        int du = Math.floorDiv(globalU, SIZE) - u.choose(pos.getX(), pos.getY(), pos.getZ());
        int dv = Math.floorDiv(globalV, SIZE) - v.choose(pos.getX(), pos.getY(), pos.getZ());
        BlockPos chunk = pos.offset(
                delta(u, normal, Direction.Axis.X, du, dv),
                delta(u, normal, Direction.Axis.Y, du, dv),
                delta(u, normal, Direction.Axis.Z, du, dv));
        int pixel = Math.floorMod(globalV, SIZE) * SIZE + Math.floorMod(globalU, SIZE);
        return new Cell(new RedstonePencilFace(chunk, side), pixel);
    }

    private static int delta(Direction.Axis u, Direction.Axis normal, Direction.Axis axis, int du, int dv) {
        if (axis == normal) {
            return 0;
        }
        return axis == u ? du : dv;
    }

    /**
     * Block coordinate times SIZE plus column; globalV does the same with the row.
     */
    private int globalU(int pixel) {
        return uAxis(side).choose(pos.getX(), pos.getY(), pos.getZ()) * SIZE + pixel % SIZE;
    }

    private int globalV(int pixel) {
        return vAxis(side).choose(pos.getX(), pos.getY(), pos.getZ()) * SIZE + pixel / SIZE;
    }

    /**
     * An offset of 0.3 gives 2; the far boundary 1.0 gives 8, clamped to 7.
     */
    private static int cell(double value) {
        return Math.clamp((int) Math.floor(value * SIZE), 0, SIZE - 1);
    }

    private static Map<Direction, List<Edge>> createEdges() {
        EnumMap<Direction, List<Edge>> result = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            List<Edge> edges = new ArrayList<>();
            for (Direction tangent : Direction.values()) {
                if (tangent.getAxis() == side.getAxis()) {
                    continue;
                }
                // Same side on the block one step along tangent, entered through its rim facing
                // back.
                edges.add(edge(side, tangent, side, tangent.getOpposite(),
                        tangent.getStepX(), tangent.getStepY(), tangent.getStepZ()));
                // This block's own face pointing along tangent, entered through its rim next to
                // side.
                edges.add(edge(side, tangent, tangent, side, 0, 0, 0));
                // Opposite-facing face of the block one step along tangent and one out along side,
                // entered through its rim facing against side.
                edges.add(edge(side, tangent, tangent.getOpposite(), side.getOpposite(),
                        tangent.getStepX() + side.getStepX(),
                        tangent.getStepY() + side.getStepY(),
                        tangent.getStepZ() + side.getStepZ()));
            }
            result.put(side, List.copyOf(edges));
        }
        return result;
    }

    private static Edge edge(Direction side, Direction tangent, Direction targetSide,
            Direction targetTangent, int dx, int dy, int dz) {
        long rim = rim(targetSide, targetTangent);
        // A target rim on the u axis is a column whose pixels are SIZE apart; otherwise a row with
        // stride 1.
        int targetLineStride = targetTangent.getAxis() == uAxis(targetSide) ? SIZE : 1;
        return new Edge(dx, dy, dz, targetSide, rim(side, tangent),
                Long.numberOfTrailingZeros(rim), targetLineStride);
    }

    /**
     * Positive tangents give the high column or row of the grid, negative ones the low.
     */
    static long rim(Direction side, Direction tangent) {
        boolean positive = tangent.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        if (tangent.getAxis() == uAxis(side)) {
            return positive ? EAST_RIM : WEST_RIM;
        }
        return positive ? 0xFF00000000000000L : 0xFF;
    }

    public record Cell(RedstonePencilFace face, int pixel) {
    }

    record Edge(int dx, int dy, int dz, Direction targetSide, long rim,
            int targetStart, int targetStride) {
        RedstonePencilFace target(RedstonePencilFace from) {
            return new RedstonePencilFace(from.pos.offset(dx, dy, dz), targetSide);
        }

        int targetPixel(int sourcePixel) {
            // Counts rim bits below sourcePixel to get its index along the rim; e.g. EAST_RIM
            // pixel 23 has bits 7 and 15 below it, index 2, which onto row 0 maps to pixel 2.
            int position = Long.bitCount(rim & (bit(sourcePixel) - 1));
            return targetStart + position * targetStride;
        }
    }
}
