/*
 * Adds projectionists to raids after a wave. count decides how many: none before four groups have
 * spawned or at exactly five, otherwise one on Hard, zero or one on Normal, and none on other
 * difficulties. afterWave does nothing unless the projector item can be obtained. It places each
 * actor one block above the center and joins it to the raid's current wave.
 */
package com.soldarel.content.projector.illager;

import com.soldarel.ItemAvailability;
import com.soldarel.content.lasso.LassoManager;
import com.soldarel.content.projector.ProjectorContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.raid.Raid;

public final class ProjectionistRaids {
    public static int count(Difficulty difficulty, int completedWaves, RandomSource random) {
        // For example, 4 groups on Hard gives 1, 5 gives 0, and 6 or more gives 1 again.
        if (completedWaves < 4 || completedWaves == 5) return 0;
        return difficulty == Difficulty.HARD ? 1
                : difficulty == Difficulty.NORMAL ? random.nextInt(2) : 0;
    }

    public static void afterWave(ServerLevel level, Raid raid, BlockPos center) {
        if (!ItemAvailability.canObtain(ProjectorContent.ITEM.get())) return;
        int count = count(level.getDifficulty(), raid.getGroupsSpawned(), level.random);
        for (int i = 0; i < count; i++) {
            Projectionist actor = ProjectionistContent.ENTITY.get().create(level);
            // A failed creation ends the loop, so no later actors are attempted.
            if (actor == null) return;
            actor.moveTo(center.getX() + 0.5, center.getY() + 1, center.getZ() + 0.5, 0.0F, 0.0F);
            // Each actor uses the same spot, so the first one that is unloaded or colliding is
            // discarded and the rest are skipped.
            if (!LassoManager.loadedRopePath(level, actor.getBoundingBox().inflate(0.1))
                    || !level.noCollision(actor)) {
                actor.discard();
                return;
            }
            raid.joinRaid(raid.getGroupsSpawned(), actor, center, false);
            raid.updateBossbar();
        }
    }

    private ProjectionistRaids() {}
}
