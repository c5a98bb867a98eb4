/*
 * Exercises park formation and the handbook on a live test server. Ring tables are placed through
 * the block's own placement hook so the park logic sees an owner. The handbook is driven the way a
 * client would drive it: item use on a block, plain item use, then `Action` payloads handed
 * straight to their registered server handler. The test reads results back from `ParkData` and
 * from the `View` payloads captured on the player's connection. Each test takes a fresh area from
 * `TestBoot`, so parks built in one test do not touch another.
 */
package com.soldarel.content.amusement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.content.ringtoss.RingContent;
import com.soldarel.content.ringtoss.RingTableBlockEntity;
import com.soldarel.content.ringtoss.RingTableMenu;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class AmusementParkTest {
    /**
     * Every test shares the single server level supplied by `TestBoot`, so positions always come
     * from `TestBoot.area()` to stay apart.
     */
    private final ServerLevel level = TestBoot.level();

    /**
     * Places a ring table as `owner` and returns its block entity; the other test classes in this
     * package reuse it to build parks.
     */
    static RingTableBlockEntity table(ServerPlayer owner, BlockPos pos) {
        BlockState state = RingContent.TABLE.get().defaultBlockState();
        owner.level().setBlock(pos, state, 3);
        // `setBlock` alone records no placer, so `setPlacedBy` is called as well, with the owner
        // and a one-table stack, to run the same owner-dependent code a real placement would.
        state.getBlock().setPlacedBy(owner.level(), pos, state, owner, new ItemStack(state.getBlock()));
        return (RingTableBlockEntity) owner.level().getBlockEntity(pos);
    }

    /**
     * Puts `stack` in the main hand and uses it on the top face of `pos`, returning the item's
     * result, for example `PASS` when the target is not a facility.
     */
    static InteractionResult useOn(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    /**
     * Collects, in send order, every park `View` payload sent to this player, so `getLast()` is
     * the most recent state the client would show.
     */
    static List<ParkNetwork.View> views(ServerPlayer player) {
        return player.connection.sentPackets().stream().filter(p -> p instanceof ClientboundCustomPayloadPacket c
                && c.payload() instanceof ParkNetwork.View).map(p -> (ParkNetwork.View) ((ClientboundCustomPayloadPacket) p).payload()).toList();
    }

    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> void receive(T payload, ServerPlayer player) {
        // Looks up the registration whose type id matches the payload's and throws
        // `NoSuchElementException` if none is registered.
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        // Calls the server-side handler directly with a context that supplies `player`, so no
        // serialization or network round trip takes place.
        registration.handler().handle(payload, () -> player);
    }

    @Test
    void threeNearbyTablesOfOneOwnerFormAParkThatCoversTheWayBetweenThem() {
        BlockPos pos = TestBoot.area();
        ServerPlayer owner = TestBoot.player(pos);
        ParkData data = ParkData.get(level);
        RingTableBlockEntity first = table(owner, pos);
        table(owner, pos.offset(30, 0, 0));
        // Two tables are not yet enough, so the first table belongs to no park.
        assertNull(data.parkFor(first.tableId()));
        table(owner, pos.offset(60, 0, 0));
        table(TestBoot.player(pos.offset(90, 0, 2)), pos.offset(90, 0, 0));
        table(owner, pos.offset(200, 0, 0));
        ParkData.Park park = data.parkFor(first.tableId());
        // Only the three same-owner tables joined the park; the stranger's table at 90 and the
        // distant one at 200 stayed out.
        assertEquals(3, park.facilities().size());
        // The area covers the corridor between tables: 15 blocks off the line at x = 45 is inside,
        // while 20 blocks off is not.
        assertTrue(data.inArea(owner.getUUID(), pos.offset(45, 0, 15)));
        assertFalse(data.inArea(owner.getUUID(), pos.offset(45, 0, 20)));
        // With the flag `true`, `at` still finds the park 20 blocks off the line, where `inArea`
        // says no, but finds nothing at 25, so the flag widens the reach by a margin of at least 5
        // blocks.
        assertEquals(park, data.at(pos.offset(45, 0, 20), true));
        assertNull(data.at(pos.offset(45, 0, 25), true));
    }

    @Test
    void theHandbookBindsFacilitiesItsUserManagesAndOpensOnThem() {
        BlockPos pos = TestBoot.area();
        ServerPlayer owner = TestBoot.player(pos);
        RingTableBlockEntity table = table(owner, pos.offset(2, 0, 0));
        ItemStack book = new ItemStack(AmusementContent.BOOK.get());
        ServerPlayer stranger = TestBoot.player(pos.offset(3, 0, 3));
        // A player who does not manage the table gets no binding written into the book.
        useOn(stranger, book, table.getBlockPos());
        assertTrue(HandbookItem.data(book).getList("Bindings", 10).isEmpty());

        owner.level().setBlock(pos.offset(-2, 0, 0), Blocks.STONE.defaultBlockState(), 3);
        // Using the book on a non-facility block is passed on and does nothing.
        assertEquals(InteractionResult.PASS, useOn(owner, book, pos.offset(-2, 0, 0)));
        useOn(owner, book, table.getBlockPos());
        assertEquals(owner.getUUID(), HandbookItem.data(book).getUUID("Owner"));
        // Binding records the owner in the book and pushes a closed `View` whose first facility is
        // this table, so the client state is ready before the book is opened.
        assertEquals(table.tableId(), views(owner).getLast().snapshot().getList("Facilities", 10).getCompound(0).getUUID("Id"));
        assertFalse(views(owner).getLast().open());

        // Plain use opens the handbook; the open `View` carries the book's token, which later
        // `Action` payloads must match.
        book.getItem().use(level, owner, InteractionHand.MAIN_HAND);
        assertTrue(views(owner).getLast().open());
        assertEquals(HandbookItem.token(book), views(owner).getLast().snapshot().getUUID("Token"));
        int sent = views(owner).size();
        // While the book is open, more `View` payloads follow on later ticks with no further
        // input, as the growing count shows.
        TestBoot.mod().runTicks(40);
        assertTrue(views(owner).size() > sent);
    }

    @Test
    void handbookActionsEditTheParkForItsOwner() {
        BlockPos pos = TestBoot.area();
        ServerPlayer owner = TestBoot.player(pos);
        ServerPlayer friend = TestBoot.player(pos.offset(5, 0, 5));
        ItemStack book = new ItemStack(AmusementContent.BOOK.get());
        RingTableBlockEntity table = table(owner, pos.offset(2, 0, 0));
        table(owner, pos.offset(10, 0, 0));
        table(owner, pos.offset(20, 0, 0));
        useOn(owner, book, table.getBlockPos());
        // `ensureToken` returns the token the book already holds after binding; every action below
        // must carry it to be accepted.
        UUID token = HandbookItem.ensureToken(book);
        ParkData data = ParkData.get(level);
        UUID id = table.tableId();

        act(owner, new ParkNetwork.Action(token, 1, friend.getGameProfile().getName(), 0));
        assertTrue(data.isManager(owner.getUUID(), friend.getUUID()));
        act(owner, new ParkNetwork.Action(token, 5, "minecraft:zombie", 0));
        // An unknown entity id is dropped, so only the zombie ends up in list 2.
        act(owner, new ParkNetwork.Action(token, 5, "minecraft:no_such_mob", 0));
        assertEquals(java.util.Set.of("minecraft:zombie"), data.entries(owner.getUUID(), 2));
        act(owner, new ParkNetwork.Action(token, 7, "", 0));
        assertFalse(data.punishBreaking(owner.getUUID()));
        act(owner, new ParkNetwork.Action(token, 11, id + "|Jade Fair", 0));
        assertEquals("Jade Fair", data.parkName(id));
        act(owner, new ParkNetwork.Action(token, 12, id + "|08:00|20:00", 0));
        // Clock times are turned into day ticks counted from 06:00 at 1000 ticks per hour: 08:00
        // gives (8 − 6) × 1000 = 2000 and 20:00 gives 14000. Tick 1000 falls before opening, so
        // the park is closed then.
        assertEquals(2000, data.opening(id));
        assertEquals(14000, data.closing(id));
        assertFalse(data.isOpen(id, 1000));
        // An action carrying any token other than the book's is ignored, so the name stays "Jade
        // Fair".
        act(owner, new ParkNetwork.Action(UUID.randomUUID(), 11, id + "|Stolen", 0));
        assertEquals("Jade Fair", data.parkName(id));
        act(owner, new ParkNetwork.Action(token, 10, id.toString(), 0));
        assertTrue(owner.containerMenu instanceof RingTableMenu);
        act(owner, new ParkNetwork.Action(token, 9, id.toString(), 0));
        assertTrue(data.suspended(id));
        // Once suspended, the table is no longer reported as part of any park.
        assertNull(data.parkFor(id));
    }

    /**
     * Advances the server by two ticks before each payload, so successive actions arrive on
     * different ticks, as they would from a client.
     */
    private static void act(ServerPlayer player, ParkNetwork.Action action) {
        TestBoot.mod().runTicks(2);
        receive(action, player);
    }

    @Test
    void strangersCannotPlaceFacilitiesInsideAPark() {
        BlockPos pos = TestBoot.area();
        ServerPlayer owner = TestBoot.player(pos);
        ServerPlayer stranger = TestBoot.player(pos.offset(3, 0, 3));
        table(owner, pos);
        table(owner, pos.offset(10, 0, 0));
        table(owner, pos.offset(20, 0, 0));
        BlockState facility = RingContent.TABLE.get().defaultBlockState();
        BlockPos near = pos.offset(10, 0, 20);
        // Only placing a facility block is blocked, and only for a non-owner: the stone placement,
        // the owner's placement and the placement farther out all go through.
        assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, near, facility, Blocks.STONE.defaultBlockState(), stranger)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, near, Blocks.STONE.defaultBlockState(), Blocks.STONE.defaultBlockState(), stranger)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, near, facility, Blocks.STONE.defaultBlockState(), owner)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos.offset(10, 0, 30), facility, Blocks.STONE.defaultBlockState(), stranger)).isCanceled());
    }

    @Test
    void theModTabListsTheHatAndTheHandbook() {
        // Ensures the mod, and with it the creative tab contents, is loaded before the tab is
        // read.
        TestBoot.mod();
        for (var item : AmusementContent.creativeItems()) {
            assertTrue(Soldarel.SOLDAREL_TAB.get().getDisplayItems().stream().anyMatch(stack -> stack.is(item.get())));
        }
    }
}
