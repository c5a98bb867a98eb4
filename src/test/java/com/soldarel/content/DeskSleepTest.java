/*
 * Tests desk sleep. A player seated on a school chair may fall asleep at the desk in front of it,
 * and clients are told through sleep payloads. The helper builds the desk directly east of an
 * east-facing chair and seats the player, and each test then asks to sleep through a serverbound
 * payload. The tests check the ways sleep ends (a request, leaving the seat, the game rule turned
 * off, a chalk hit) and that sleepers who have settled count toward skipping the night alongside
 * bed sleepers. Rules and level player lists changed here are restored in finally blocks.
 */
package com.soldarel.content;

import static com.soldarel.content.BinocularsTest.receive;
import static com.soldarel.content.CamouflageTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.network.SoldarelNetwork.ClientboundDeskSleepPayload;
import com.soldarel.network.SoldarelNetwork.ServerboundStartDeskSleepPayload;
import com.soldarel.network.SoldarelNetwork.ServerboundStopDeskSleepPayload;
import com.soldarel.network.SoldarelNetwork.ServerboundThrowChalkPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.Test;

class DeskSleepTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos chair = TestBoot.area();
    private final BlockPos desk = chair.relative(Direction.EAST);
    /**
     * The player starts west of the chair, so they are not seated until sitAtTheDesk runs.
     */
    private final ServerPlayer player = TestBoot.player(chair.relative(Direction.WEST));

    /**
     * Using the chair seats the player, and one tick lets the mount take effect before a sleep
     * request arrives.
     */
    private void sitAtTheDesk() {
        level.setBlock(desk, Soldarel.SCHOOL_DESK.get().defaultBlockState(), 3);
        BlockState seat = BuiltInRegistries.BLOCK.get(Soldarel.id("school_chair")).defaultBlockState().setValue(SchoolChairBlock.FACING, Direction.EAST);
        level.setBlock(chair, seat, 3);
        seat.useWithoutItem(level, player, new BlockHitResult(chair.getCenter(), Direction.UP, chair, false));
        TestBoot.mod().runTicks(1);
    }

    private boolean asleep() {
        return DeskSleepManager.isDeskSleeping(player);
    }

    /**
     * Other players' payloads are filtered out by entity id, and the reduce keeps the last match,
     * so this reports the latest state sent about this player.
     */
    private boolean lastSynced() {
        return sent(player, ClientboundDeskSleepPayload.class).stream().filter(payload -> payload.entityId() == player.getId())
                .reduce((first, second) -> second).orElseThrow().sleeping();
    }

    @Test
    void aSeatedPlayerFallsAsleepAtTheDeskInFrontAndWakesOnRequestOrWhenLeavingTheSeat() {
        // Rejected because the player is not yet seated.
        receive(player, new ServerboundStartDeskSleepPayload(desk));
        assertFalse(asleep(), "only from the chair facing the desk");
        sitAtTheDesk();
        // Rejected because the target is not the desk in front of the chair.
        receive(player, new ServerboundStartDeskSleepPayload(desk.above()));
        assertFalse(asleep());
        receive(player, new ServerboundStartDeskSleepPayload(desk));
        assertTrue(asleep());
        assertTrue(lastSynced());
        TestBoot.mod().runTicks(5);
        assertTrue(asleep());

        receive(player, new ServerboundStopDeskSleepPayload(0));
        assertFalse(asleep());
        assertFalse(lastSynced());

        receive(player, new ServerboundStartDeskSleepPayload(desk));
        // Dismounting wakes the sleeper on the next tick, with no stop request.
        player.stopRiding();
        TestBoot.mod().runTicks(1);
        assertFalse(asleep());
    }

    @Test
    void settledDeskSleepersSkipTheNightToTheirWakeTimeAndAreWoken() {
        GameRules.IntegerValue percentage = level.getGameRules().getRule(GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE);
        int before = percentage.get();
        try {
            // At 0 percent the lone desk sleeper is enough to skip the night.
            percentage.set(0, level.getServer());
            sitAtTheDesk();
            receive(player, new ServerboundStartDeskSleepPayload(desk));
            long fellAsleep = level.getDayTime();
            // For 99 ticks time moves one tick per tick, so the sleeper is still settling.
            TestBoot.mod().runTicks(99);
            assertEquals(fellAsleep + 99, level.getDayTime());
            assertTrue(asleep());
            TestBoot.mod().runTicks(1);
            long slept = level.getDayTime() - fellAsleep;
            // On the 100th tick the day time jumps to the wake time, anywhere from 6000 to 18000
            // ticks ahead, and the sleeper is woken.
            assertTrue(slept >= 6000 && slept <= 18000, "slept " + slept);
            assertFalse(asleep());
        } finally {
            percentage.set(before, level.getServer());
        }
    }

    @Test
    void theNightIsNotSkippedWhileTooFewPlayersSleep() {
        sitAtTheDesk();
        receive(player, new ServerboundStartDeskSleepPayload(desk));
        long fellAsleep = level.getDayTime();
        TestBoot.mod().runTicks(120);
        // The shared level holds other awake players, so the default percentage is not met and
        // time is not skipped.
        assertEquals(fellAsleep + 120, level.getDayTime(), "the other players of the world are awake");
        assertTrue(asleep());

        List<ServerPlayer> elsewhere = level.players().stream().filter(other -> other != player).toList();
        // The players list is edited directly to leave only the desk sleeper and one bed user,
        // then restored in the finally block.
        level.players().removeAll(elsewhere);
        ServerPlayer inBed = TestBoot.player(chair.relative(Direction.NORTH, 2));
        try {
            TestBoot.mod().runTicks(1);
            assertTrue(asleep(), "one of the two players sleeps");
            inBed.startSleepInBed(inBed.blockPosition());
            TestBoot.mod().runTicks(1);
            // Once the bed user also sleeps, both players are asleep and the next tick skips
            // ahead.
            assertTrue(level.getDayTime() - fellAsleep >= 6000, "the other lay down in a bed after the desk sleeper settled");
            assertFalse(asleep());
        } finally {
            inBed.stopSleeping();
            level.players().addAll(elsewhere);
        }
    }

    @Test
    void turningTheGameRuleOffWakesEveryDeskSleeper() {
        GameRules.BooleanValue allowed = level.getGameRules().getRule(DeskSleepManager.ALLOW_DESK_SLEEP);
        sitAtTheDesk();
        receive(player, new ServerboundStartDeskSleepPayload(desk));
        try {
            // Turning the rule off wakes sleepers right away, without waiting for a tick.
            allowed.set(false, level.getServer());
            assertFalse(asleep());
            receive(player, new ServerboundStartDeskSleepPayload(desk));
            assertFalse(asleep());
        } finally {
            allowed.set(true, level.getServer());
        }
    }

    @Test
    void chalkThrownAtADeskSleeperWakesThemAndEarnsNoSlacking() {
        sitAtTheDesk();
        receive(player, new ServerboundStartDeskSleepPayload(desk));
        // The teacher stands four blocks west and faces east, so the throw passes over the chair
        // toward the sleeper.
        ServerPlayer teacher = TestBoot.player(chair.relative(Direction.WEST, 4));
        teacher.moveTo(teacher.getX(), teacher.getY(), teacher.getZ(), -90.0F, 0.0F);
        teacher.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Soldarel.CHALK_BOX.get()));
        receive(teacher, new ServerboundThrowChalkPayload(0));
        TestBoot.mod().runTicks(6);
        assertFalse(asleep());
        // The hit wakes the sleeper and awards the thrower the advancement.
        assertTrue(AdvancedComposterTest.awarded(teacher, Soldarel.NO_SLACKING_ADVANCEMENT));
    }
}
