// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape held as the boxes it is made of, in block-local coordinates. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public double min(Direction.Axis axis) {
        return isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis);
    }

    public double max(Direction.Axis axis) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis);
    }

    public AABB bounds() {
        if (isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        return boxes.stream().reduce(AABB::minmax).orElseThrow();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(box -> box.move(dx, dy, dz)).toList());
    }

    /**
     * Returns this shape as is; the game rebuilds it as the merged union of its boxes, which can
     * change what toAabbs() gives.
     */
    public VoxelShape optimize() {
        return this;
    }

    /** The first hit of the segment from start to end on this shape placed at pos, with the face it enters by, or null. */
    @Nullable
    public BlockHitResult clip(Vec3 start, Vec3 end, BlockPos pos) {
        // The game gives null for a near-zero segment before testing any box; this stub does not
        // check the length.
        Vec3 best = null;
        AABB bestBox = null;
        for (AABB box : boxes) {
            AABB placed = box.move(pos);
            Vec3 hit = placed.clip(start, end).orElse(null);
            if (hit != null && (best == null || start.distanceToSqr(hit) < start.distanceToSqr(best))) {
                best = hit;
                bestBox = placed;
            }
        }
        if (best == null) {
            return null;
        }
        return new BlockHitResult(best, face(bestBox, best, end.subtract(start)), pos, bestBox.contains(start));
    }

    private static Direction face(AABB box, Vec3 hit, Vec3 direction) {
        double epsilon = 1.0E-7;
        if (Math.abs(hit.x - box.minX) < epsilon && direction.x > 0) {
            return Direction.WEST;
        } else if (Math.abs(hit.x - box.maxX) < epsilon && direction.x < 0) {
            return Direction.EAST;
        } else if (Math.abs(hit.y - box.minY) < epsilon && direction.y > 0) {
            return Direction.DOWN;
        } else if (Math.abs(hit.y - box.maxY) < epsilon && direction.y < 0) {
            return Direction.UP;
        } else if (Math.abs(hit.z - box.minZ) < epsilon && direction.z > 0) {
            return Direction.NORTH;
        } else if (Math.abs(hit.z - box.maxZ) < epsilon && direction.z < 0) {
            return Direction.SOUTH;
        }
        return Direction.getNearest(-direction.x, -direction.y, -direction.z);
    }
}
