/*
 * Tests the Mid-Autumn event: releasing a rabbit that rises, grows and vanishes; the saved record
 * of releasers; the login sync; the festival night on which the jade rabbit descends on a
 * releaser; and the creative-only debug item. Event state lives in MidAutumnSavedData under
 * "soldarel_mid_autumn", and that entry is replaced with a fresh instance before and after every
 * test. Day time and the rabbits spawned by a test are put back in restore. Payloads sent to a
 * player are read back from the test connection's sentPackets.
 */
package com.soldarel.content.jaderabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.network.MidAutumnPayload;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MidAutumnEventTest {
    /**
     * The calendar date passed to beginRelease in the accepting cases; release is refused with
     * 2027-09-15 and accepted with the following day.
     */
    private static final LocalDate BEFORE_2027 = LocalDate.of(2027, 9, 1);
    private final ServerLevel level = TestBoot.level();
    /**
     * Every rabbit spawned through the helper is kept here so restore can discard it and it does
     * not tick into the next test.
     */
    private final List<Rabbit> rabbits = new ArrayList<>();
    private long dayTime;

    /** Each test starts from an empty Mid-Autumn ledger and leaves none running, at the day time it found. */
    @BeforeEach
    @AfterEach
    void freshLedger() {
        // Installing a new instance drops the releasers, target, night and flags left by any
        // earlier test, and running again after each test leaves no event armed.
        level.getDataStorage().set("soldarel_mid_autumn", new MidAutumnSavedData());
    }

    @BeforeEach
    void keepTime() {
        dayTime = level.getDayTime();
    }

    @AfterEach
    void restore() {
        level.setDayTime(dayTime);
        rabbits.forEach(Rabbit::discard);
    }

    /**
     * Keeps only custom payload packets that carry a MidAutumnPayload, in send order, so getLast
     * is the most recent one.
     */
    static List<MidAutumnPayload> payloads(ServerPlayer player) {
        return player.connection.sentPackets().stream().filter(p -> p instanceof ClientboundCustomPayloadPacket c
                && c.payload() instanceof MidAutumnPayload).map(p -> (MidAutumnPayload) ((ClientboundCustomPayloadPacket) p).payload()).toList();
    }

    private Rabbit rabbit(BlockPos pos) {
        Rabbit rabbit = EntityType.RABBIT.create(level);
        rabbit.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(rabbit);
        rabbits.add(rabbit);
        return rabbit;
    }

    private static boolean lostContact(ServerPlayer player) {
        // True only once every criterion of the adventure/lost_contact advancement is done for
        // this player.
        return player.getAdvancements().getOrStartProgress(player.server.getAdvancements().get(Soldarel.id("adventure/lost_contact"))).isDone();
    }

    /**
     * Performs a full release three blocks from the player and waits the 40 ticks the rabbit takes
     * to vanish, leaving the player recorded as a releaser.
     */
    private ServerPlayer releaser(BlockPos pos) {
        ServerPlayer player = TestBoot.player(pos);
        Rabbit rabbit = rabbit(pos.offset(3, 0, 0));
        assertTrue(MidAutumnEvent.beginRelease(rabbit, player, BEFORE_2027, false));
        TestBoot.mod().runTicks(40);
        assertTrue(rabbit.isRemoved());
        return player;
    }

    @Test
    void aRabbitReleasedHighUpRisesGrowsAndLeavesItsReleaserInContact() {
        // 180 blocks above the area; the height test shows that a rabbit 20 blocks lower is
        // refused.
        BlockPos pos = TestBoot.area().above(180);
        ServerPlayer player = TestBoot.player(pos);
        Rabbit rabbit = rabbit(pos.offset(3, 0, 0));
        double scale = rabbit.getAttributeValue(Attributes.SCALE);
        assertTrue(MidAutumnEvent.beginRelease(rabbit, player, BEFORE_2027, false));
        // Halfway through the 40-tick flight the rabbit is more than a block above its start and
        // larger than before, but the advancement is only granted once it has been removed.
        TestBoot.mod().runTicks(20);
        assertTrue(rabbit.getY() > pos.getY() + 1 && rabbit.getAttributeValue(Attributes.SCALE) > scale);
        assertFalse(lostContact(player));
        TestBoot.mod().runTicks(20);
        assertTrue(rabbit.isRemoved());
        assertTrue(lostContact(player));
        assertTrue(MidAutumnSavedData.get(level).releasers.contains(player.getUUID()));
    }

    @Test
    void releaseNeedsHeightTheRuleADayBeforeTheFestivalAndOnlyOncePerDay() {
        BlockPos pos = TestBoot.area().above(180);
        ServerPlayer player = TestBoot.player(pos);
        // The first three refusals are a rabbit 20 blocks lower, the date 2027-09-15, and a rabbit
        // 40 blocks from the player.
        assertFalse(MidAutumnEvent.beginRelease(rabbit(pos.below(20)), player, BEFORE_2027, false));
        assertFalse(MidAutumnEvent.beginRelease(rabbit(pos), player, LocalDate.of(2027, 9, 15), false));
        assertFalse(MidAutumnEvent.beginRelease(rabbit(pos.offset(40, 0, 0)), player, BEFORE_2027, false));
        // With the game rule off, release is refused; the rule is switched back on in finally
        // because the game rules are shared.
        level.getGameRules().getRule(Soldarel.RULE_RABBIT_MOON_RELEASE).set(false, level.getServer());
        try {
            assertFalse(MidAutumnEvent.beginRelease(rabbit(pos), player, BEFORE_2027, false));
        } finally {
            level.getGameRules().getRule(Soldarel.RULE_RABBIT_MOON_RELEASE).set(true, level.getServer());
        }
        // The first release on a date succeeds, a second on the same date fails, and the next date
        // succeeds again.
        assertTrue(MidAutumnEvent.beginRelease(rabbit(pos), player, BEFORE_2027, false));
        assertFalse(MidAutumnEvent.beginRelease(rabbit(pos), player, BEFORE_2027, false));
        assertTrue(MidAutumnEvent.beginRelease(rabbit(pos), player, BEFORE_2027.plusDays(1), false));
        // Lets the two accepted releases finish before the after-each reset replaces the ledger.
        TestBoot.mod().runTicks(40);
    }

    @Test
    void aReleaserLoggingInRegainsLostContactAndGetsTheMoonState() {
        ServerPlayer player = TestBoot.player(TestBoot.area());
        // Records a release directly, without flying a rabbit, so only the login handler can grant
        // the advancement.
        MidAutumnSavedData.get(level).recordRelease(player.getUUID(), 2027);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertTrue(lostContact(player));
        // With no festival night armed, the payload sent on login carries Long.MIN_VALUE as its
        // night.
        assertEquals(Long.MIN_VALUE, payloads(player).getLast().night());
    }

    @Test
    void onTheFestivalNightTheJadeRabbitDescendsOnAReleaser() {
        BlockPos pos = TestBoot.area().above(180);
        ServerPlayer player = releaser(pos);
        MidAutumnSavedData data = MidAutumnSavedData.get(level);
        // day is the index of the next day; setting the clock to 6000 into it puts it at noon of
        // that day.
        long day = level.getDayTime() / 24000 + 1;
        level.setDayTime(day * 24000 + 6000);
        // armCalendar leaves night at Long.MIN_VALUE for 2027-09-10 and sets it to the current day
        // index for 2027-09-15.
        MidAutumnEvent.armCalendar(level, data, LocalDate.of(2027, 9, 10));
        assertEquals(Long.MIN_VALUE, data.night);
        MidAutumnEvent.armCalendar(level, data, LocalDate.of(2027, 9, 15));
        assertEquals(day, data.night);

        // At 14000 into the armed day, one tick announces the night, picks the releaser as target,
        // and sends an ominous payload counting down 600 ticks to data.landing.
        level.setDayTime(day * 24000 + 14000);
        TestBoot.mod().runTicks(1);
        assertTrue(data.announced);
        assertEquals(player.getUUID(), data.target);
        MidAutumnPayload omen = payloads(player).getLast();
        assertTrue(omen.ominous());
        assertEquals(600, omen.countdown());
        assertEquals(data.landing, omen.landing());

        // After the 600-tick countdown the event is finished and data.boss names a JadeRabbit that
        // is descending about 32 blocks above the landing, within 3 blocks. It is discarded so it
        // does not outlive the test.
        TestBoot.mod().runTicks(600);
        assertTrue(data.finished);
        JadeRabbit boss = (JadeRabbit) level.getEntity(data.boss);
        assertTrue(boss.isFestivalDescending());
        assertEquals(data.landing.getY() + 32, boss.getY(), 3);
        boss.discard();
    }

    @Test
    void theDebugItemStartsTheNightForCreativePlayersOnly() {
        ServerPlayer player = TestBoot.player(TestBoot.area());
        ItemStack debug = new ItemStack(JadeRabbitContent.MID_AUTUMN_DEBUG.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, debug);
        // Used in survival mode the item does not consume the action, and nothing is asserted
        // about the ledger.
        assertFalse(debug.getItem().use(level, player, InteractionHand.MAIN_HAND).getResult().consumesAction());
        player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        // In creative mode the item arms a debug night aimed at the user, sets the clock to 13900
        // into the day and makes the moon full.
        assertTrue(debug.getItem().use(level, player, InteractionHand.MAIN_HAND).getResult().consumesAction());
        MidAutumnSavedData data = MidAutumnSavedData.get(level);
        assertTrue(data.debug);
        assertEquals(player.getUUID(), data.target);
        assertEquals(13_900, level.getDayTime() % 24000);
        assertTrue(MidAutumnMoon.full(level));
    }
}
