/*
 * Tests the jade rabbit boss on a level whose day time each test changes and then restores. The
 * boss helper moves the clock to a chosen time of the next day and spawns the boss. The tests
 * either hit it directly or run server ticks, then check its health, phase flags, spawned
 * mooncakes, and what it turns into or drops when it dies or is left by day.
 */
package com.soldarel.content.jaderabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JadeRabbitTest {
    private final ServerLevel level = TestBoot.level();
    /**
     * Saved before each test and written back after it, because boss moves the level clock
     * forward.
     */
    private long dayTime;

    @BeforeEach
    void keepTime() {
        dayTime = level.getDayTime();
    }

    @AfterEach
    void restoreTime() {
        level.setDayTime(dayTime);
    }

    private JadeRabbit boss(BlockPos pos, long timeOfDay) {
        // Rounds down to the start of the current day, adds one day, then adds the time of day.
        // For example, day time 30000 with 18000 becomes 24000 + 24000 + 18000 = 66000, so the
        // clock always moves forward.
        level.setDayTime(level.getDayTime() / 24000 * 24000 + 24000 + timeOfDay);
        JadeRabbit boss = JadeRabbitContent.RABBIT.get().create(level);
        boss.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        boss.setOnGround(true);
        level.addFreshEntity(boss);
        return boss;
    }

    private List<Rabbit> rabbits(BlockPos pos) {
        // Vanilla rabbits within 3 blocks, used to find the rabbit the boss turns back into.
        return level.getEntitiesOfClass(Rabbit.class, new AABB(pos).inflate(3));
    }

    @Test
    void theBossShrugsOffFallsAndMostOfAProjectile() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(20, 0, 0));
        JadeRabbit boss = boss(pos, 18000);
        // Max health is 300, and a fall of 50 is refused entirely.
        assertEquals(300, boss.getMaxHealth());
        assertFalse(boss.hurt(boss.damageSources().source(DamageTypes.FALL), 50));
        // Binds the thrown damage type to the projectile tag in this registry, so the thrown
        // source below counts as a projectile.
        level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.THROWN).bindTag(DamageTypeTags.IS_PROJECTILE);
        boss.hurt(boss.damageSources().thrown(player, player), 100);
        // 100 projectile damage takes only 20 health, from 300 to 280.
        assertEquals(280, boss.getHealth(), 0.01);
        boss.discard();
    }

    @Test
    void belowSixtyPercentAtNightItScattersMooncakesEatsThemAndThrowsAGiantOne() {
        BlockPos pos = TestBoot.area();
        ServerPlayer player = TestBoot.player(pos.offset(30, 0, 0));
        JadeRabbit boss = boss(pos, 18000);
        // 150 of 300 is 50 percent, under the 60 percent mark, and time 18000 is night.
        boss.setHealth(150);
        boss.setTarget(player);
        TestBoot.mod().runTicks(16);
        assertTrue(boss.isAlertPhase());
        assertFalse(boss.isEnraged());
        List<MooncakeDrop> drops = level.getEntitiesOfClass(MooncakeDrop.class, new AABB(pos).inflate(10));
        // After 16 ticks, 20 mooncake drops lie within 10 blocks.
        assertEquals(20, drops.size());
        // During the alert phase, 100 generic damage removes only 10, from 150 to 140.
        boss.hurt(boss.damageSources().generic(), 100);
        assertEquals(140, boss.getHealth(), 0.01);

        // Moving every drop onto the boss lets it eat them. After 10 ticks the moon charge is 10
        // and health is 240, which is 100 more.
        drops.forEach(drop -> drop.setPos(boss.position()));
        TestBoot.mod().runTicks(10);
        assertEquals(10, boss.getMoonCharge());
        assertEquals(240, boss.getHealth(), 0.01);
        TestBoot.mod().runTicks(2);
        // Two ticks later a thrown giant mooncake with charge 10 exists, and the alert phase has
        // ended.
        GiantMooncake cake = level.getEntitiesOfClass(GiantMooncake.class, new AABB(pos).inflate(5)).getFirst();
        assertEquals(10, cake.getCharge());
        assertEquals(GiantMooncake.healthForCharge(10), cake.getMaxHealth());
        assertTrue(cake.isThrown());
        assertFalse(boss.isAlertPhase());
        // Leftovers are discarded so later entity searches in this level do not find them.
        level.getEntitiesOfClass(MooncakeDrop.class, new AABB(pos).inflate(10)).forEach(MooncakeDrop::discard);
        cake.discard();
        boss.discard();
    }

    @Test
    void whenKilledItCrumblesBackIntoARabbit() {
        BlockPos pos = TestBoot.area();
        JadeRabbit boss = boss(pos, 18000);
        // 1000 damage kills the boss. It stays for 59 ticks and is removed on tick 60, when one
        // rabbit appears.
        boss.hurt(boss.damageSources().generic(), 1000);
        TestBoot.mod().runTicks(59);
        assertFalse(boss.isRemoved());
        assertTrue(rabbits(pos).isEmpty());
        TestBoot.mod().runTicks(1);
        assertTrue(boss.isRemoved());
        assertEquals(1, rabbits(pos).size());
        rabbits(pos).forEach(Rabbit::discard);
    }

    @Test
    void killedItDropsItsJadeFootAndMedallionOnceItHasCrumbled() {
        BlockPos pos = TestBoot.area();
        JadeRabbit boss = boss(pos, 18000);
        boss.hurt(boss.damageSources().generic(), 1000);
        TestBoot.mod().runTicks(59);
        // No items appear during the first 59 ticks. On tick 60 there are exactly two: the foot
        // and the medallion.
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3)).isEmpty());
        TestBoot.mod().runTicks(1);
        List<Item> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3)).stream()
                .map(drop -> drop.getItem().getItem()).toList();
        assertEquals(2, drops.size());
        assertTrue(drops.containsAll(List.of(JadeRelics.JADE_FOOT.get(), JadeRelics.MEDALLION.get())));
        rabbits(pos).forEach(Rabbit::discard);
    }

    @Test
    void byDayItIsEnragedAndAloneItTurnsBackIntoARabbit() {
        BlockPos pos = TestBoot.area();
        // Time 1000 is daytime. After one tick the boss is enraged, and with no player spawned in
        // this test it is removed at tick 200, leaving one rabbit.
        JadeRabbit boss = boss(pos, 1000);
        TestBoot.mod().runTicks(1);
        assertTrue(boss.isEnraged());
        TestBoot.mod().runTicks(198);
        assertFalse(boss.isRemoved());
        TestBoot.mod().runTicks(1);
        assertTrue(boss.isRemoved());
        assertEquals(1, rabbits(pos).size());
        rabbits(pos).forEach(Rabbit::discard);
    }
}
