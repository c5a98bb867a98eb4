/*
 * Runs a statistics tomb against a local HTTP server that answers with a follower count, pointing
 * the endpoint system property at it. The test places the tomb, opens its screen, sets its uid
 * through the registered serverbound handler, then checks the first poll, the interval between
 * polls, the gain notice, and that the uid survives breaking and placing the block again. The
 * finally block clears the property and stops the server.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.network.SoldarelNetwork;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class StatisticsTheoryTest {
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(T payload, ServerPlayer player) {
        // Looks up the registered payload handler by the payload's type id; orElseThrow fails the
        // test if none is registered.
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        // Calls the handler with a lambda that returns the given player as the sending context.
        registration.handler().handle(payload, () -> player);
    }

    /**
     * Checks up to 100 times, 50 ms apart (about five seconds), then fails unless the condition
     * holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void tombPollsTheFollowerCountOfTheUidSetFromItsScreenAndKeepsItWhenBroken() throws IOException, InterruptedException {
        // The HTTP handler runs on the server's threads, so the count and the recorded queries use
        // thread-safe types.
        AtomicInteger followers = new AtomicInteger(100);
        List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below to build the endpoint.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/x/relation/stat", exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            byte[] body = ("{\"code\":0,\"data\":{\"follower\":" + followers.get() + "}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // The uid is appended to this prefix, giving the query vmid=4242 recorded below.
        System.setProperty("soldarel.statisticsTheory.endpoint",
                "http://127.0.0.1:" + http.getAddress().getPort() + "/x/relation/stat?vmid=");
        try {
            ServerLevel level = TestBoot.level();
            BlockPos pos = TestBoot.area();
            level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
            ServerPlayer player = TestBoot.player(pos.offset(0, 0, 2));
            ItemStack item = new ItemStack(Soldarel.STATISTICS_THEORY_ITEM.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, item);
            item.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(pos.getCenter().add(0, -0.5, 0), Direction.UP, pos.below(), false)));
            StatisticsTheoryBlockEntity tomb = (StatisticsTheoryBlockEntity) level.getBlockEntity(pos);
            // An empty-handed click on the tomb must send the open-screen payload for this
            // position to the player.
            level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(pos.getCenter(), Direction.SOUTH, pos, false));
            assertTrue(player.connection.sentPackets().stream().anyMatch(packet -> packet instanceof ClientboundCustomPayloadPacket custom
                    && custom.payload() instanceof SoldarelNetwork.ClientboundOpenStatisticsTheoryPayload open && open.pos().equals(pos)));

            // A player 20 blocks away is out of reach, so the uid stays unset.
            receive(new SoldarelNetwork.ServerboundSetStatisticsTheoryUidPayload(pos, "777"), TestBoot.player(pos.offset(20, 0, 0)));
            assertFalse(tomb.hasValidUid(), "out of reach");
            // The padded uid is trimmed to 4242.
            receive(new SoldarelNetwork.ServerboundSetStatisticsTheoryUidPayload(pos, " 4242 "), player);
            assertEquals("4242", tomb.getUid());
            // One tick starts the first poll; its answer arrives later, so await waits for the
            // count.
            TestBoot.mod().runTicks(1);
            await(() -> tomb.getFollowerCount() == 100);
            assertEquals(List.of("vmid=4242"), asked);
            assertFalse(tomb.isNoticeVisible());
            followers.set(105);
            // No second request within 599 ticks, then one on the 600th, which fixes the polling
            // interval at 600 ticks.
            TestBoot.mod().runTicks(599);
            assertEquals(1, asked.size());
            TestBoot.mod().runTicks(1);
            await(() -> tomb.getFollowerCount() == 105);
            // The notice shows the gain, 105 − 100 = 5.
            assertEquals(5, tomb.getNoticeGain());
            assertTrue(tomb.isNoticeVisible());

            // Breaking with drops and placing the dropped item again must keep the uid.
            level.destroyBlock(pos, true);
            ItemEntity drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).getFirst();
            player.setItemInHand(InteractionHand.MAIN_HAND, drop.getItem());
            drop.getItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(pos.getCenter().add(0, -0.5, 0), Direction.UP, pos.below(), false)));
            assertEquals("4242", ((StatisticsTheoryBlockEntity) level.getBlockEntity(pos)).getUid());
        } finally {
            System.clearProperty("soldarel.statisticsTheory.endpoint");
            http.stop(0);
        }
    }
}
