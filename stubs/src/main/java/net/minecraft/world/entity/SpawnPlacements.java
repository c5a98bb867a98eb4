// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;

import net.minecraft.world.level.levelgen.Heightmap;

/** Spawn rules are the game's machinery: every place is allowed. */
public final class SpawnPlacements {
    private SpawnPlacements() {
    }

    public static Heightmap.Types getHeightmapType(EntityType<?> type) {
        return Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
    }

    public static boolean isSpawnPositionOk(EntityType<?> type, LevelReader level, BlockPos pos) {
        return true;
    }

    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevel level, MobSpawnType reason,
            BlockPos pos, RandomSource random) {
        return true;
    }
}
