// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Block collisions read from the held blocks; entities never block one another here. */
public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    default boolean noCollision(AABB area) {
        return noCollision(null, area);
    }

    default boolean noCollision(@Nullable Entity entity, AABB area) {
        return noBlockCollision(entity, area);
    }

    default boolean noBlockCollision(@Nullable Entity entity, AABB area) {
        return !getBlockCollisions(entity, area).iterator().hasNext();
    }

    default Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB area) {
        List<VoxelShape> shapes = new ArrayList<>();
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        // Only the cells the area overlaps are read. The game also reads one cell further out on
        // each side, so it finds shapes such as fences that reach past their own block into the
        // area.
        for (int x = Mth.floor(area.minX); x < Mth.ceil(area.maxX); x++) {
            for (int y = Mth.floor(area.minY); y < Mth.ceil(area.maxY); y++) {
                for (int z = Mth.floor(area.minZ); z < Mth.ceil(area.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context).move(x, y, z);
                    if (shape.toAabbs().stream().anyMatch(area::intersects)) {
                        shapes.add(shape);
                    }
                }
            }
        }
        return shapes;
    }
}
