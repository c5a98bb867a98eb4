/*
 * Stores a chalk mark on any entity in its persistent NBT as a color plus the hit point relative
 * to the entity, and sends each change to clients through SoldarelNetwork. Marking overwrites,
 * clean removes all five keys, and water washes a mark off after the entity ticks.
 */
package com.soldarel.content;

import com.soldarel.network.SoldarelNetwork;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ChalkEntityMarkManager {
    private static final String MARKED = "SoldarelChalkMarked";
    private static final String COLOR = "SoldarelChalkColor";
    private static final String OFFSET_X = "SoldarelChalkOffsetX";
    private static final String OFFSET_Y = "SoldarelChalkOffsetY";
    private static final String OFFSET_Z = "SoldarelChalkOffsetZ";

    private ChalkEntityMarkManager() {
    }

    public static void mark(Entity entity, int color, Vec3 hitPosition) {
        CompoundTag data = entity.getPersistentData();
        // Relative offset so the mark moves with the entity; e.g. entity at (10,64,10) hit at
        // (10.3,65.2,9.8) stores (0.3,1.2,-0.2).
        Vec3 offset = hitPosition.subtract(entity.position());
        data.putBoolean(MARKED, true);
        data.putInt(COLOR, color);
        data.putDouble(OFFSET_X, offset.x);
        data.putDouble(OFFSET_Y, offset.y);
        data.putDouble(OFFSET_Z, offset.z);
        SoldarelNetwork.syncChalkEntityMark(entity, true, color, offset);
    }

    public static boolean clean(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // Unmarked entities return false and send no packet.
        if (!data.getBoolean(MARKED)) {
            return false;
        }
        data.remove(MARKED);
        data.remove(COLOR);
        data.remove(OFFSET_X);
        data.remove(OFFSET_Y);
        data.remove(OFFSET_Z);
        // Color 0 with a zero offset goes along with the false flag to clear the mark.
        SoldarelNetwork.syncChalkEntityMark(entity, false, 0, Vec3.ZERO);
        return true;
    }

    public static void afterEntityTick(Entity entity) {
        if (entity.getPersistentData().getBoolean(MARKED) && entity.isInWater()) {
            clean(entity);
        }
    }
}
