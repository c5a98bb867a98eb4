/*
 * Declares the four burrow network payloads and registers their handlers. State and Cracks go from
 * server to client, and Input and Transfer go from client to server. Client payloads are handed on
 * the main thread to replaceable static consumers. Server payloads are forwarded to VerminBurrow
 * only when the sender is a ServerPlayer. state and crack are server-side helpers that build and
 * send the client payloads.
 */
package com.soldarel.content.vermin;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "soldarel", bus = EventBusSubscriber.Bus.MOD)
public final class VerminBurrowPayload {
    private static ResourceLocation id(String name) { return ResourceLocation.fromNamespaceAndPath("soldarel", name); }

    /**
     * Client code assigns these receivers; until it does, received payloads are dropped by the
     * no-op defaults.
     */
    public static Consumer<State> stateReceiver = s -> { };
    public static Consumer<Cracks> crackReceiver = s -> { };

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string passed to the registrar groups all four payloads, and both sides need
        // the same registration.
        PayloadRegistrar r = event.registrar("vermin_burrow_1");
        // enqueueWork defers each handler to the main thread instead of the network thread.
        r.playToClient(State.TYPE, State.CODEC, (s, c) -> c.enqueueWork(() -> stateReceiver.accept(s)));
        r.playToClient(Cracks.TYPE, Cracks.CODEC, (s, c) -> c.enqueueWork(() -> crackReceiver.accept(s)));
        // The player's mining and exit flags are passed straight to VerminBurrow.input.
        r.playToServer(Input.TYPE, Input.CODEC, (s, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer p) VerminBurrow.input(p, s.mining, s.exit);
        }));
        r.playToServer(Transfer.TYPE, Transfer.CODEC, (s, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer p) VerminBurrow.transfer(p, s.target);
        }));
    }

    /**
     * Sent to the player and to every player tracking them. The entity id and UUID let receivers
     * tell whose burrow state this is.
     */
    public static void state(ServerPlayer player, BlockPos pos, boolean active, int selected) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new State(
                player.level().dimension().location(), player.getId(), player.getUUID(), pos, active, selected));
    }

    /**
     * Sends one crack to players tracking the block's chunk. The block state is sent as its
     * numeric id, and the stage comes from the caller rather than from the progress.
     */
    public static void crack(ServerLevel level, BlockPos pos, VerminBurrowData.Progress progress, int stage) {
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(pos), new Cracks(level.dimension().location(),
                List.of(new Crack(pos, Block.getId(progress.state), progress.crackId, stage))));
    }

    public record State(ResourceLocation dimension, int entity, UUID uuid, BlockPos pos, boolean active, int selected)
            implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(id("vermin_burrow"));
        /**
         * Decode reads fields in the same order that encode writes them; changing one side alone
         * breaks the packet.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = new StreamCodec<>() {
            @Override public State decode(RegistryFriendlyByteBuf b) {
                return new State(b.readResourceLocation(), b.readVarInt(), b.readUUID(), b.readBlockPos(), b.readBoolean(), b.readVarInt());
            }
            @Override public void encode(RegistryFriendlyByteBuf b, State s) {
                b.writeResourceLocation(s.dimension); b.writeVarInt(s.entity); b.writeUUID(s.uuid); b.writeBlockPos(s.pos);
                b.writeBoolean(s.active); b.writeVarInt(s.selected);
            }
        };
        @Override public Type<State> type() { return TYPE; }
    }

    /**
     * Carries two client flags, mining and exit, in that order.
     */
    public record Input(boolean mining, boolean exit) implements CustomPacketPayload {
        public static final Type<Input> TYPE = new Type<>(id("vermin_burrow_input"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Input> CODEC = new StreamCodec<>() {
            @Override public Input decode(RegistryFriendlyByteBuf buffer) { return new Input(buffer.readBoolean(), buffer.readBoolean()); }
            @Override public void encode(RegistryFriendlyByteBuf buffer, Input input) {
                buffer.writeBoolean(input.mining); buffer.writeBoolean(input.exit);
            }
        };
        @Override public Type<Input> type() { return TYPE; }
    }

    /**
     * Carries a block position from the client, which is passed unchanged to
     * VerminBurrow.transfer.
     */
    public record Transfer(BlockPos target) implements CustomPacketPayload {
        public static final Type<Transfer> TYPE = new Type<>(id("vermin_burrow_transfer"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Transfer> CODEC = new StreamCodec<>() {
            @Override public Transfer decode(RegistryFriendlyByteBuf buffer) { return new Transfer(buffer.readBlockPos()); }
            @Override public void encode(RegistryFriendlyByteBuf buffer, Transfer transfer) { buffer.writeBlockPos(transfer.target); }
        };
        @Override public Type<Transfer> type() { return TYPE; }
    }

    /**
     * Has no payload type of its own and is serialized only inside Cracks.
     */
    public record Crack(BlockPos pos, int state, int id, int stage) { }

    public record Cracks(ResourceLocation dimension, List<Crack> entries) implements CustomPacketPayload {
        public static final Type<Cracks> TYPE = new Type<>(id("vermin_burrow_cracks"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cracks> CODEC = new StreamCodec<>() {
            @Override public Cracks decode(RegistryFriendlyByteBuf b) {
                ResourceLocation dim = b.readResourceLocation();
                int n = b.readVarInt();
                // Counts below 0 or above LIMIT are rejected before the list is allocated.
                if (n < 0 || n > VerminBurrowData.LIMIT) throw new DecoderException("Invalid burrow crack count");
                ArrayList<Crack> entries = new ArrayList<>(n);
                for (int i = 0; i < n; i++) entries.add(new Crack(b.readBlockPos(), b.readVarInt(), b.readVarInt(), b.readVarInt()));
                // The decoded list is returned as an unmodifiable copy.
                return new Cracks(dim, List.copyOf(entries));
            }
            @Override public void encode(RegistryFriendlyByteBuf b, Cracks s) {
                b.writeResourceLocation(s.dimension); b.writeVarInt(s.entries.size());
                for (Crack c : s.entries) { b.writeBlockPos(c.pos); b.writeVarInt(c.state); b.writeVarInt(c.id); b.writeVarInt(c.stage); }
            }
        };
        @Override public Type<Cracks> type() { return TYPE; }
    }

    private VerminBurrowPayload() { }
}
