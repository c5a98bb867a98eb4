/*
 * Tests the outlaw allay in a live level: how a patron is set up by handing over a sample, how the
 * allay steals matching items and throws them back, how it fights, and how it takes heads. The
 * `allay` helper spawns the entity and, given a non-empty sample, has the patron hand it over,
 * which binds that player as the liked player. The tests then let ticks pass and check
 * inventories, targets, dropped item entities and the health of a headless mob.
 */
package com.soldarel.content.outlawallay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class OutlawAllayTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    /**
     * The patron stands two blocks east of the test area, and every allay created here is bound to
     * this player.
     */
    private final ServerPlayer patron = TestBoot.player(pos.offset(2, 0, 0));

    private OutlawAllay allay(Vec3 at, ItemStack sample) {
        OutlawAllay allay = OutlawAllayContent.ENTITY.get().create(level);
        allay.moveTo(at.x, at.y, at.z, 0, 0);
        level.addFreshEntity(allay);
        // An empty sample skips the hand-over, which leaves the allay without a patron.
        if (!sample.isEmpty()) {
            patron.setItemInHand(InteractionHand.MAIN_HAND, sample);
            // Interacting with the sample in the main hand passes one item to the allay.
            allay.interact(patron, InteractionHand.MAIN_HAND);
        }
        return allay;
    }

    private Zombie zombie(double x, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(x, pos.getY(), z, 0, 0);
        level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void givingASampleMakesThePatronAndAnEmptyHandTakesSampleAndCargoBack() {
        OutlawAllay allay = allay(Vec3.atBottomCenterOf(pos), new ItemStack(Items.DIAMOND, 3));
        assertTrue(allay.getMainHandItem().is(Items.DIAMOND));
        // The patron started with 3 diamonds and handed over one, leaving 2.
        assertEquals(2, patron.getMainHandItem().getCount());
        assertEquals(patron.getUUID(), allay.getBrain().getMemory(MemoryModuleType.LIKED_PLAYER).orElseThrow());
        allay.collect(new ItemStack(Items.DIAMOND, 5));

        // Emptying the hand throws away the patron's 2 remaining diamonds, so only what the allay
        // hands back is counted below.
        patron.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        allay.interact(patron, InteractionHand.MAIN_HAND);
        assertTrue(allay.getMainHandItem().isEmpty());
        assertTrue(allay.getInventory().isEmpty());
        // The allay hands back its 1 sample and 5 collected diamonds: 1 + 5 = 6.
        assertEquals(6, patron.getInventory().countItem(Items.DIAMOND));
        // Taking everything back also clears the allay's collecting player.
        assertNull(allay.collectingPlayer());
    }

    @Test
    void stealsMatchesFromTheGroundAChestAndAnotherPlayerThenThrowsThemToThePatron() {
        OutlawAllay allay = allay(Vec3.atBottomCenterOf(pos), new ItemStack(Items.DIAMOND));
        ItemEntity ground = new ItemEntity(level, pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, new ItemStack(Items.DIAMOND, 20));
        level.addFreshEntity(ground);
        level.setBlock(pos.offset(-1, 0, 0), Blocks.CHEST.defaultBlockState(), 3);
        ((ChestBlockEntity) level.getBlockEntity(pos.offset(-1, 0, 0))).setItem(4, new ItemStack(Items.DIAMOND, 20));
        ServerPlayer victim = TestBoot.player(pos.offset(0, 0, -2));
        // The ground, the chest and this player hold 20 + 20 + 24 = 64 diamonds between them,
        // exactly one full stack.
        victim.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 24));
        // The patron's own 10 diamonds must be left alone.
        patron.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 10));

        TestBoot.mod().runTicks(60);
        assertTrue(ground.isRemoved());
        assertTrue(((ChestBlockEntity) level.getBlockEntity(pos.offset(-1, 0, 0))).isEmpty());
        assertEquals(0, victim.getInventory().countItem(Items.DIAMOND));
        assertEquals(10, patron.getInventory().countItem(Items.DIAMOND), "the patron is never robbed");
        assertTrue(allay.getInventory().isEmpty(), "a full load is thrown to the patron");
        List<ItemEntity> thrown = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(4));
        // All 64 stolen diamonds are on the ground as thrown item entities within four blocks.
        assertEquals(64, thrown.stream().mapToInt(item -> item.getItem().getCount()).sum());
        // Each thrown item carries a future game time under `soldarel:outlaw_return_until`.
        assertTrue(thrown.stream().allMatch(item -> item.getPersistentData().getLong("soldarel:outlaw_return_until") > level.getGameTime()));
    }

    @Test
    void fightsBackWhenHurtAndSnatchesTheEnemysTotemWhenWeak() {
        OutlawAllay allay = allay(Vec3.atBottomCenterOf(pos), new ItemStack(Items.DIAMOND));
        Zombie zombie = zombie(pos.getX() + 0.5, pos.getZ() + 2.5);
        zombie.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TOTEM_OF_UNDYING));
        // One point of mob-attack damage from the zombie makes that zombie the allay's target.
        allay.hurt(level.damageSources().mobAttack(zombie), 1);
        assertEquals(zombie, allay.getTarget());

        // Dropping the allay to 5 health sets off the totem snatch on the next tick.
        allay.setHealth(5);
        TestBoot.mod().runTicks(1);
        assertTrue(allay.getOffhandItem().is(Items.TOTEM_OF_UNDYING));
        assertTrue(zombie.getMainHandItem().isEmpty());
        // Losing the totem turns the zombie onto the allay.
        assertEquals(allay, zombie.getTarget());
    }

    @Test
    void pullsTheHeadOffAMatchingMobWhichThenWithersWhileWitnessesTurnOnTheAllay() {
        // The witness is placed about 3.6 blocks (3 across, 2 along z) from the victim, close
        // enough to see the theft.
        Zombie victim = zombie(pos.getX() + 0.5, pos.getZ() + 4.5);
        Zombie witness = zombie(pos.getX() + 3.5, pos.getZ() + 6.5);
        // The allay starts 0.15 blocks above the victim's eyes, holding a zombie head as its
        // sample, so the zombie matches.
        OutlawAllay allay = allay(victim.getEyePosition().add(0, 0.15, 0), new ItemStack(Items.ZOMBIE_HEAD));
        TestBoot.mod().runTicks(45);
        assertTrue(allay.getInventory().getItem(0).is(Items.ZOMBIE_HEAD));
        assertTrue(OutlawAllayHeads.isHeadless(victim));
        assertEquals(allay, witness.getTarget());
        victim.setTarget(patron);
        // The patron is farther than 2 blocks from the headless victim, so the new target is
        // dropped at once.
        assertNull(victim.getTarget(), "a headless mob cannot target beyond 2 blocks");

        TestBoot.mod().runTicks(20);
        // A zombie's maximum health is 20, so 16 means it lost 4 over these 20 ticks.
        assertEquals(16, victim.getHealth(), 0.01);
        TestBoot.mod().runTicks(80);
        assertFalse(victim.isAlive());
    }
}
