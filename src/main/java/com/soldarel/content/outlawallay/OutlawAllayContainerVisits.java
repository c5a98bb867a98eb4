/*
 * Records container visits by outlaw allays as a game-time deadline in the block entity's
 * persistent data, then asks the container's opener counter to re-check. visit writes the mark on
 * the block entity and, for a double chest, on the other half. count later turns a fresh mark into
 * one reservation and clears stale marks. All lookups first check, through getChunkNow, that the
 * chunk is already loaded.
 */
package com.soldarel.content.outlawallay;

import com.soldarel.mixin.OutlawContainerCounterAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;

/** Marks visited containers (both halves of a double chest) as briefly opened by an outlaw allay. */
public final class OutlawAllayContainerVisits {
    private static final String UNTIL = "soldarel:outlaw_container_until";

    public static void visit(ServerLevel level, BlockPos pos) {
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return;
        BlockEntity entity = level.getBlockEntity(pos);
        // touch ignores null and any block entity without the mixin counter access, so this runs
        // before the chest checks.
        touch(level, entity);
        if (entity == null || !(entity.getBlockState().getBlock() instanceof ChestBlock)) return;
        if (entity.getBlockState().getValue(ChestBlock.TYPE) == ChestType.SINGLE) return;

        BlockPos other = pos.relative(ChestBlock.getConnectedDirection(entity.getBlockState()));
        // The other half may sit in a chunk that is not loaded; it is then skipped.
        if (level.getChunkSource().getChunkNow(other.getX() >> 4, other.getZ() >> 4) != null) {
            touch(level, level.getBlockEntity(other));
        }
    }

    private static void touch(ServerLevel level, BlockEntity entity) {
        if (!(entity instanceof OutlawContainerCounterAccess access)) return;
        // The mark lasts 20 ticks. For example, a visit at game time 100 stores 120.
        entity.getPersistentData().putLong(UNTIL, level.getGameTime() + 20L);
        // Forces the opener count to update right away, so count() is consulted without waiting.
        access.soldarel$outlawCounter().recheckOpeners(level, entity.getBlockPos(), entity.getBlockState());
    }

    /** Returns one reservation while the transient refresh window is still fresh. */
    public static int count(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)
                || server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return 0;
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity == null || !entity.getPersistentData().contains(UNTIL)) return 0;
        long remaining = entity.getPersistentData().getLong(UNTIL) - level.getGameTime();
        // Following that example, time 110 leaves 10 and returns 1. At time 120 the value is 0,
        // and anything above 20 means the clock went backwards; both cases remove the key.
        if (remaining > 0L && remaining <= 20L) return 1;
        entity.getPersistentData().remove(UNTIL);
        return 0;
    }

    private OutlawAllayContainerVisits() {}
}
