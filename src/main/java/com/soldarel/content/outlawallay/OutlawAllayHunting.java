package com.soldarel.content.outlawallay;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Loot derived prey selection. */
final class OutlawAllayHunting {
    private OutlawAllayHunting() { }

    /**
     * Returns null when the main hand is empty or no nearby mob can drop something the allay
     * collects.
     */
    static LivingEntity find(OutlawAllay allay) {
        if (!(allay.level() instanceof ServerLevel level)
                || allay.getMainHandItem().isEmpty()) {
            return null;
        }
        // The inflated box is a cube; the distance check trims it to a 32-block sphere.
        List<Mob> mobs = level.getEntitiesOfClass(
                Mob.class,
                allay.getBoundingBox().inflate(32D),
                mob -> mob != allay
                        && mob.isAlive()
                        && !(mob instanceof OutlawAllay)
                        && allay.distanceToSqr(mob) <= 32D * 32D
                        && !mob.isInvulnerable()
        );
        // Nearest mobs come first, and only the first 8 are tried, counting those out of sight.
        mobs.sort(Comparator.comparingDouble(allay::distanceToSqr));
        int checked = 0;
        for (Mob mob : mobs) {
            if (++checked > 8) {
                break;
            }
            if (!allay.hasLineOfSight(mob)) {
                continue;
            }
            // Loot is rolled as if the allay had killed the mob with a melee attack.
            LootParams params =
                    new LootParams.Builder(level)
                            .withParameter(LootContextParams.THIS_ENTITY, mob)
                            .withParameter(LootContextParams.ORIGIN, mob.position())
                            .withParameter(
                                    LootContextParams.DAMAGE_SOURCE,
                                    level.damageSources().mobAttack(allay)
                            )
                            .withParameter(
                                    LootContextParams.ATTACKING_ENTITY,
                                    allay
                            )
                            .withParameter(
                                    LootContextParams.DIRECT_ATTACKING_ENTITY,
                                    allay
                            )
                            .create(LootContextParamSets.ENTITY);
            LootTable table =
                    level.getServer()
                            .reloadableRegistries()
                            .getLootTable(mob.getLootTable());
            // Drops are random, so three rolls are tried; one matching stack in any roll selects
            // the mob.
            for (int roll = 0;
                 roll < 3;
                 roll++) {
                // An array, because the lambda cannot assign a local variable.
                boolean[] match = {false};
                table.getRandomItemsRaw(
                        params,
                        stack -> {
                            if (!stack.isEmpty()
                                    && allay.matchesCollection(stack)) {
                                match[0] = true;
                            }
                        }
                );
                if (match[0]) {
                    return mob;
                }
            }
        }
        return null;
    }
}
