/*
 * Checks that a zombie killed in the test area releases a cockroach when the common config enables
 * it and the spawn chance allows, and that none appears when either setting prevents it. The
 * config values are saved before the test and restored in the finally block.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.SoldarelConfig;
import com.soldarel.TestBoot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CockroachTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();

    private void killZombie() {
        // 1000 damage kills the zombie in one hit; the cockroach is expected to take its x
        // position and its yaw of 30.
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 30.0F, 0.0F);
        level.addFreshEntity(zombie);
        zombie.hurt(level.damageSources().generic(), 1000.0F);
    }

    private List<Cockroach> cockroaches() {
        return level.getEntitiesOfClass(Cockroach.class, new AABB(pos).inflate(2));
    }

    @Test
    void dyingZombiesSetACockroachFreeAsTheCommonConfigSays() {
        boolean enabled = SoldarelConfig.COMMON.cockroachEnabled.get();
        double chance = SoldarelConfig.COMMON.cockroachZombieSpawnChance.get();
        try {
            SoldarelConfig.COMMON.cockroachEnabled.set(true);
            // A chance of 1.0 makes the spawn certain, so exactly one cockroach with 10 max health
            // must appear.
            SoldarelConfig.COMMON.cockroachZombieSpawnChance.set(1.0);
            killZombie();
            assertEquals(1, cockroaches().size());
            Cockroach cockroach = cockroaches().getFirst();
            assertEquals(10.0F, cockroach.getMaxHealth());
            assertEquals(pos.getX() + 0.5, cockroach.getX());
            assertEquals(30.0F, cockroach.getYRot());

            // Neither a disabled config nor a zero chance may add a second cockroach, so the count
            // stays 1 and the first one is still alive.
            SoldarelConfig.COMMON.cockroachEnabled.set(false);
            killZombie();
            SoldarelConfig.COMMON.cockroachEnabled.set(true);
            SoldarelConfig.COMMON.cockroachZombieSpawnChance.set(0.0);
            killZombie();
            assertEquals(1, cockroaches().size());
            assertTrue(cockroach.isAlive());
        } finally {
            SoldarelConfig.COMMON.cockroachEnabled.set(enabled);
            SoldarelConfig.COMMON.cockroachZombieSpawnChance.set(chance);
        }
    }
}
