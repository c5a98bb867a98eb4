/*
 * Drives thrown items through the server-side game code in the shared test level and checks what
 * they do: chalk thrown at a player sleeping at a school desk, flip-flops thrown at a zombie, a
 * player and a cockroach, and hangers thrown at a zombie's head. A test builds its scene at
 * offsets from TestBoot.area() and starts a throw in one of two ways: it feeds a serverbound
 * payload straight to its registered handler, or it calls the item's use and releaseUsing.
 * runUntil then advances the game a tick at a time until the expected outcome shows, and the test
 * asserts on health, effects, drops and advancements.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.network.SoldarelNetwork;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class ThrowablesTest {
    /**
     * One server level shared by every helper and test in the class.
     */
    private static final ServerLevel LEVEL = TestBoot.level();

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(T payload, ServerPlayer player) {
        // Finds the registration whose payload id matches this payload's id. Its handler runs with
        // a context lambda that returns the player, so the test reaches the same handler a network
        // packet would, with no connection. orElseThrow fails the test if no handler is registered
        // for that id, and the unchecked cast relies on that id match tying the registration to T.
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        registration.handler().handle(payload, () -> player);
    }

    private static <T extends LivingEntity> T spawn(EntityType<T> type, BlockPos pos) {
        T entity = type.create(LEVEL);
        // Centres the entity on the block by adding 0.5 to x and z, so block x 10 becomes 10.5. It
        // stands at the block's floor height with zero yaw and pitch.
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        LEVEL.addFreshEntity(entity);
        return entity;
    }

    /** The player, facing south (+z) and looking down by the angle, draws the item fully and lets go. */
    private static ServerPlayer throwAt(ServerPlayer player, float xRot, ItemStack stack) {
        // Yaw 0 faces south, and xRot is the downward pitch; the call keeps the player's position
        // and sets only the rotation.
        player.moveTo(player.getX(), player.getY(), player.getZ(), 0.0F, xRot);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        Item item = stack.getItem();
        // use starts the item being used, which releaseUsing then ends.
        item.use(LEVEL, player, InteractionHand.MAIN_HAND);
        // The last argument is the use time left, so the duration minus 40 means 40 ticks of draw
        // have passed. If the duration were 72000, 71960 would be passed.
        item.releaseUsing(stack, LEVEL, player, item.getUseDuration(stack, player) - 40);
        return player;
    }

    /**
     * The condition is checked before each tick, so one that is already true runs no ticks. After
     * 40 ticks it returns without failing, and the assert that follows reports the miss.
     */
    private static void runUntil(BooleanSupplier done) {
        for (int tick = 0; tick < 40 && !done.getAsBoolean(); tick++) {
            TestBoot.mod().runTicks(1);
        }
    }

    private static boolean dropped(BlockPos pos, Item item) {
        // AABB(pos) is the one-block cube, and inflate(3) widens it to 7x7x7 around the block. Any
        // item entity in it holding the item counts.
        return LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3)).stream().anyMatch(drop -> drop.getItem().is(item));
    }

    private static boolean done(ServerPlayer player, net.minecraft.resources.ResourceLocation advancement) {
        // getOrStartProgress yields a progress record even for an advancement never touched, which
        // then reads as not done.
        return player.getAdvancements().getOrStartProgress(player.server.getAdvancements().get(advancement)).isDone();
    }

    @Test
    void chalkHomesOnADeskSleeperUnlessBooksOnTheDeskShieldThem() {
        BlockPos chair = TestBoot.area();
        // The desk is one block east of the chair, and the chair's FACING is set to EAST toward
        // it.
        BlockPos desk = chair.offset(1, 0, 0);
        LEVEL.setBlock(desk, Soldarel.SCHOOL_DESK.get().defaultBlockState(), 3);
        var seat = BuiltInRegistries.BLOCK.get(Soldarel.id("school_chair")).defaultBlockState().setValue(SchoolChairBlock.FACING, Direction.EAST);
        LEVEL.setBlock(chair, seat, 3);
        ServerPlayer sleeper = TestBoot.player(chair.offset(-1, 0, 0));
        // The sleeper, spawned a block west of the chair, sits down by using the seat block with
        // no item before asking to desk-sleep.
        seat.useWithoutItem(LEVEL, sleeper, new BlockHitResult(chair.getCenter(), Direction.UP, chair, false));
        TestBoot.mod().runTicks(1);
        receive(new SoldarelNetwork.ServerboundStartDeskSleepPayload(desk), sleeper);
        assertTrue(DeskSleepManager.isDeskSleeping(sleeper));
        ((SchoolDeskBlockEntity) LEVEL.getBlockEntity(desk)).addSurfaceItem(new ItemStack(Items.BOOK), 0.5, 0.5, sleeper);

        ServerPlayer thrower = TestBoot.player(chair.offset(-6, 0, 0));
        // At yaw 180 the thrower faces north, not east toward the sleeper six blocks away.
        thrower.moveTo(thrower.getX(), thrower.getY(), thrower.getZ(), 180.0F, 0.0F);
        thrower.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Soldarel.CHALK_BOX.get()));
        receive(new SoldarelNetwork.ServerboundThrowChalkPayload(0), thrower);
        runUntil(() -> dropped(desk, Items.BOOK));
        // Exact equality: the first throw must do no damage at all to the sleeper.
        assertEquals(sleeper.getMaxHealth(), sleeper.getHealth(), "the book takes it");
        assertTrue(DeskSleepManager.isDeskSleeping(sleeper));

        thrower.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Soldarel.CHALK_BOX.get()));
        receive(new SoldarelNetwork.ServerboundThrowChalkPayload(1), thrower);
        // The second throw happens with no book left on the desk. The loop stops at the sleeper's
        // death or after 40 ticks.
        runUntil(() -> !sleeper.isAlive());
        assertTrue(!sleeper.isAlive() && done(thrower, Soldarel.NO_SLACKING_ADVANCEMENT), "a hundred to a desk sleeper");
    }

    @Test
    void flipFlopHitsHardDirtyAndFinishesCockroaches() {
        BlockPos pos = TestBoot.area();
        Zombie zombie = spawn(EntityType.ZOMBIE, pos.offset(0, 0, 3));
        ItemStack dirty = new ItemStack(Soldarel.FLIP_FLOP.get());
        FlipFlopItem.addDirt(dirty, FlipFlopItem.MAX_DIRT);
        throwAt(TestBoot.player(pos), 0.0F, dirty);
        runUntil(() -> zombie.getHealth() < zombie.getMaxHealth());
        // Tolerance 1e-4 absorbs float rounding in the health value.
        assertEquals(zombie.getMaxHealth() - 8.0F, zombie.getHealth(), 1e-4);
        assertTrue(zombie.hasEffect(Soldarel.DAZED_EFFECT) && zombie.hasEffect(MobEffects.CONFUSION));
        assertTrue(dropped(pos.offset(0, 0, 3), Soldarel.FLIP_FLOP.get()), "it drops back");

        ServerPlayer target = TestBoot.player(pos.offset(20, 0, 3));
        throwAt(TestBoot.player(pos.offset(20, 0, 0)), 0.0F, new ItemStack(Soldarel.FLIP_FLOP.get()));
        runUntil(() -> target.getHealth() < target.getMaxHealth());
        assertTrue(done(target, Soldarel.INSULT_ADVANCEMENT));
        assertFalse(target.hasEffect(Soldarel.DAZED_EFFECT), "a clean one only hurts");
        // sentPackets on the test player's connection lists what the server sent that player; one
        // custom payload packet must carry the footprint overlay.
        assertTrue(target.connection.sentPackets().stream().anyMatch(packet -> packet instanceof ClientboundCustomPayloadPacket custom
                && custom.payload() instanceof SoldarelNetwork.ClientboundFootprintOverlayPayload));

        Cockroach cockroach = spawn(Soldarel.COCKROACH.get(), pos.offset(40, 0, 3));
        // Only this throw is pitched down, at 27 degrees; the other throws in this test are level.
        ServerPlayer hunter = throwAt(TestBoot.player(pos.offset(40, 0, 0)), 27.0F, new ItemStack(Soldarel.FLIP_FLOP.get()));
        runUntil(() -> !cockroach.isAlive());
        assertTrue(!cockroach.isAlive() && done(hunter, Soldarel.HARD_TO_KILL_ADVANCEMENT));
        assertTrue(dropped(pos.offset(40, 0, 3), Soldarel.DEAD_COCKROACH.get()));
    }

    @Test
    void hangerLandsOnAnEmptyHeadOrDrops() {
        BlockPos pos = TestBoot.area();
        Zombie zombie = spawn(EntityType.ZOMBIE, pos.offset(0, 0, 3));
        ServerPlayer player = throwAt(TestBoot.player(pos), 0.0F, new ItemStack(Soldarel.HANGER.get()));
        runUntil(() -> !zombie.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        assertTrue(zombie.getItemBySlot(EquipmentSlot.HEAD).is(Soldarel.HANGER.get()));
        throwAt(player, 0.0F, new ItemStack(Soldarel.HANGER.get()));
        runUntil(() -> dropped(pos.offset(0, 0, 3), Soldarel.HANGER.get()));
        // runUntil does not fail on a timeout, so the drop is asserted again here.
        assertTrue(dropped(pos.offset(0, 0, 3), Soldarel.HANGER.get()));
    }
}
