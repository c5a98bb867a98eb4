/*
 * Tests the redstone pencil from start to finish on a server test level. A worn pencil is repaired
 * and put in the main hand, the player is aimed at a point on a polished diorite face beside a
 * fully powered wire, and an Input payload is passed through its registered codec and handler as
 * if it came from the client. After one tick the test checks the stored ink bit, the face's signal
 * (both stored and as the world reads it), the pencil's remaining pixel budget and the face-sync
 * packet. A left-click start on the same face must then be cancelled and must clear the ink and
 * signal by the next tick.
 */
package com.soldarel.content.pencil.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;
import com.soldarel.content.pencil.RocketPencil;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class RedstonePencilTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos area = TestBoot.area();

    /**
     * The cast is unchecked because registrations keep their codec and handler under wildcard
     * types, and the matching id is what ties them to T.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(T payload, ServerPlayer player) {
        // Finds the registration whose type id equals the payload's; orElseThrow fails the test
        // when the payload type was never registered.
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        // The buffer carries the player's registry access so that registry-dependent fields can be
        // encoded.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = (StreamCodec<? super RegistryFriendlyByteBuf, T>) registration.codec();
        // Encoding and then decoding from the same buffer means the handler gets the codec's
        // reconstruction, not the original object, so a lossy codec shows up here; the context
        // only supplies the player.
        codec.encode(buffer, payload);
        ((IPayloadHandler<T>) registration.handler()).handle(codec.decode(buffer), () -> player);
    }

    /**
     * Sets yaw and pitch so the eye points at the target: yaw is atan2(-dx, dz) in degrees, so a
     * target straight along +z gives 0 and one along +x gives -90. Pitch is the negated elevation
     * angle, so a target one block up and one block away horizontally gives -45.
     */
    private static void lookAt(ServerPlayer player, Vec3 target) {
        Vec3 d = target.subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        player.setXRot((float) Math.toDegrees(-Math.atan2(d.y, d.horizontalDistance())));
    }

    @Test
    void redstoneInkOnPolishedDioriteCarriesSignalAndAPunchErasesIt() {
        ServerPlayer player = TestBoot.player(area);
        // The 3 * 64 - 1 budget asserted below depends on this starting segment, its one point of
        // damage and the repair call.
        ItemStack worn = RocketPencil.SEGMENTS.get(1).toStack();
        worn.setDamageValue(1);
        ItemStack pencil = RocketPencil.repair(worn, true);
        player.setItemInHand(InteractionHand.MAIN_HAND, pencil);
        BlockPos wall = area.offset(0, 0, 2);
        level.setBlock(wall, Blocks.POLISHED_DIORITE.defaultBlockState(), 3);
        // The wire sits diagonally next to the wall with POWER forced to 15; flag 3 makes the
        // placement notify neighbours and clients.
        level.setBlock(area.offset(-1, 0, 1), Blocks.REDSTONE_WIRE.defaultBlockState().setValue(RedStoneWireBlock.POWER, 15), 3);
        // The aim point sits on the wall's north plane (z equals the block's z), 0.06 across and
        // 0.56 up, which the test expects to select pixel bit 32.
        lookAt(player, new Vec3(wall.getX() + 0.06, wall.getY() + 0.56, wall.getZ()));
        RedstonePencilFace face = new RedstonePencilFace(wall, Direction.NORTH);

        receive(new RedstonePencilPayloads.Input(level.dimension().location(), InteractionHand.MAIN_HAND, face), player);
        TestBoot.mod().runTicks(1);
        RedstonePencilData data = RedstonePencilData.get(level);
        assertEquals(RedstonePencilFace.bit(32), data.ink(face));
        // The inked face carries 14, one below the adjacent wire's 15.
        assertEquals(14, data.signal(face));
        assertEquals(14, RedstonePencilWorld.signal(level, wall, Direction.SOUTH, false));
        // One pixel of ink costs one unit of the budget.
        assertEquals(3 * 64 - 1, RocketPencil.redstonePixelBudget(player.getMainHandItem()));
        assertTrue(player.connection.sentPackets().stream().anyMatch(packet -> packet instanceof ClientboundCustomPayloadPacket custom
                && custom.payload().type().id().getPath().equals("redstone_pencil_faces")));

        // The returned event is the one that was posted, so isCanceled shows whether the pencil's
        // listener claimed the punch.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, wall, Direction.NORTH,
                PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled());
        TestBoot.mod().runTicks(1);
        assertEquals(0, data.ink(face));
        assertEquals(0, data.signal(face));
    }
}
