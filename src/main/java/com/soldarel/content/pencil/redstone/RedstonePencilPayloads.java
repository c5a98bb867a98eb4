/*
 * Registers the two network payloads that carry pencil drawing between client and server, and
 * provides the server's send paths. Input goes client to server and reaches
 * RedstonePencilWorld.input only when it names the sender's current dimension. FaceUpdates go
 * server to client, and each update is passed to RedstonePencilClientState.apply under the same
 * dimension check. broadcast pushes one face to everyone tracking its chunk, while sendChunk
 * pushes a chunk's stored faces to one player in batches the decoder accepts.
 */
package com.soldarel.content.pencil.redstone;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "soldarel", bus = EventBusSubscriber.Bus.MOD)
public final class RedstonePencilPayloads {
    /**
     * Largest update count per FaceUpdates packet; sendChunk splits at this size and the decoder
     * rejects any count above it, so both sides share one limit.
     */
    private static final int BATCH_SIZE = 128;

    private RedstonePencilPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("redstone_pencil_1")
                .playToServer(Input.TYPE, Input.CODEC, (message, context) -> {
                    // Input naming a dimension other than the sender's current level is dropped,
                    // since its face coordinates would point into the wrong world.
                    if (context.player() instanceof ServerPlayer player
                            && player.level().dimension().location().equals(message.dimension())) {
                        RedstonePencilWorld.input(player, message);
                    }
                })
                .playToClient(FaceUpdates.TYPE, FaceUpdates.CODEC, (message, context) -> {
                    Level level = context.player().level();
                    // Updates for a dimension the client is no longer in are ignored, and only a
                    // client-side level is changed.
                    if (level.isClientSide() && level.dimension().location().equals(message.dimension())) {
                        for (FaceUpdate update : message.updates()) {
                            RedstonePencilClientState.apply(level, update);
                        }
                    }
                });
    }

    /**
     * A null pixel array goes out as an empty array, a length the decoder accepts alongside full
     * 64-byte arrays.
     */
    static void broadcast(ServerLevel level, RedstonePencilFace face, byte[] pixels) {
        PacketDistributor.sendToPlayersTrackingChunk(level, face.chunk(),
                new FaceUpdates(level.dimension().location(),
                        List.of(new FaceUpdate(face, pixels == null ? new byte[0] : pixels))));
    }

    static void sendChunk(ServerLevel level, ChunkPos position, ServerPlayer player) {
        RedstonePencilData data = RedstonePencilData.get(level);
        List<FaceUpdate> batch = new ArrayList<>();
        for (RedstonePencilFace face : data.facesIn(position)) {
            BlockState state = RedstonePencilData.blockIfLoaded(level, face.pos());
            byte[] pixels = data.pixels(face);
            // A face is skipped when it has no pixels, no block state is available for it, or its
            // block is no longer polished diorite.
            if (pixels == null || state == null || !state.is(Blocks.POLISHED_DIORITE)) {
                continue;
            }
            batch.add(new FaceUpdate(face, pixels));
            // Each full batch is flushed at once, so 300 faces go out as 128, 128 and 44.
            if (batch.size() == BATCH_SIZE) {
                PacketDistributor.sendToPlayer(player,
                        new FaceUpdates(level.dimension().location(), List.copyOf(batch)));
                batch.clear();
            }
        }
        // Sends the partial remainder; a chunk with no sendable faces sends nothing.
        if (!batch.isEmpty()) {
            PacketDistributor.sendToPlayer(player,
                    new FaceUpdates(level.dimension().location(), List.copyOf(batch)));
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("soldarel", path);
    }

    private static RedstonePencilFace readFace(RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        // Side travels as one unsigned byte; values 6 to 255 are rejected here rather than passed
        // to from3DDataValue.
        int side = buffer.readUnsignedByte();
        if (side >= Direction.values().length) {
            throw new DecoderException("Invalid redstone pencil face");
        }
        return new RedstonePencilFace(pos, Direction.from3DDataValue(side));
    }

    private static void writeFace(RegistryFriendlyByteBuf buffer, RedstonePencilFace face) {
        buffer.writeBlockPos(face.pos());
        buffer.writeByte(face.side().get3DDataValue());
    }

    public record Input(ResourceLocation dimension, InteractionHand hand,
            RedstonePencilFace face) implements CustomPacketPayload {
        private static final Type<Input> TYPE = new Type<>(id("redstone_pencil_input"));
        private static final StreamCodec<RegistryFriendlyByteBuf, Input> CODEC = StreamCodec.of((buffer, message) -> {
            buffer.writeResourceLocation(message.dimension);
            // A presence flag precedes hand and face; with a null face neither is written, and the
            // decoder rebuilds an Input with both null.
            buffer.writeBoolean(message.face != null);
            if (message.face != null) {
                buffer.writeEnum(message.hand);
                writeFace(buffer, message.face);
            }
        }, buffer -> {
            ResourceLocation dimension = buffer.readResourceLocation();
            return buffer.readBoolean()
                    ? new Input(dimension, buffer.readEnum(InteractionHand.class), readFace(buffer))
                    : new Input(dimension, null, null);
        });

        @Override
        public Type<Input> type() {
            return TYPE;
        }
    }

    record FaceUpdate(RedstonePencilFace face, byte[] pixels) {
    }

    private record FaceUpdates(ResourceLocation dimension, List<FaceUpdate> updates)
            implements CustomPacketPayload {
        private static final Type<FaceUpdates> TYPE = new Type<>(id("redstone_pencil_faces"));
        private static final StreamCodec<RegistryFriendlyByteBuf, FaceUpdates> CODEC = StreamCodec.of((buffer, message) -> {
            buffer.writeResourceLocation(message.dimension);
            // Callers keep this count within BATCH_SIZE: broadcast sends one update and sendChunk
            // at most BATCH_SIZE.
            buffer.writeVarInt(message.updates.size());
            for (FaceUpdate update : message.updates) {
                writeFace(buffer, update.face);
                buffer.writeByteArray(update.pixels);
            }
        }, buffer -> {
            ResourceLocation dimension = buffer.readResourceLocation();
            int count = buffer.readVarInt();
            // Negative or over-limit counts stop decoding before the list is allocated, so the
            // count cannot size an oversized list.
            if (count < 0 || count > BATCH_SIZE) {
                throw new DecoderException("Invalid redstone pencil batch");
            }
            List<FaceUpdate> updates = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                RedstonePencilFace face = readFace(buffer);
                // The read is capped at PIXELS bytes and the check below rejects short arrays, so
                // each face carries either no data or exactly one byte per pixel.
                byte[] pixels = buffer.readByteArray(RedstonePencilFace.PIXELS);
                if (pixels.length != 0 && pixels.length != RedstonePencilFace.PIXELS) {
                    throw new DecoderException("Invalid redstone pencil face data");
                }
                updates.add(new FaceUpdate(face, pixels));
            }
            return new FaceUpdates(dimension, List.copyOf(updates));
        });

        @Override
        public Type<FaceUpdates> type() {
            return TYPE;
        }
    }
}
