/*
 * Carries an entity's headless state from the server to clients. `snapshot` packs the dimension,
 * network id, UUID, headless flag, pull start tick and current game time into a `State` record.
 * The two `send` overloads deliver that record either to everyone tracking the entity (and the
 * entity itself) or to one chosen viewer. On the client, the registered handler queues the record
 * for the main thread and passes it to `receiver`.
 */
package com.soldarel.content.outlawallay;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Server to client updates of an entity's headless state. */
@EventBusSubscriber(modid = "soldarel", bus = EventBusSubscriber.Bus.MOD)
public final class OutlawAllayHeadlessPayload {
    /**
     * Starts as a no-op, so packets that arrive before client code assigns a handler are silently
     * dropped.
     */
    public static Consumer<State> receiver = state -> { };
    private OutlawAllayHeadlessPayload() { }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // `playToClient` registers the payload for the server-to-client direction only, under the
        // version string `"outlaw_heads_2"`.
        event.registrar("outlaw_heads_2").playToClient(
                State.TYPE,
                State.CODEC,
                (state, context) -> context.enqueueWork(
                        () -> receiver.accept(state)
                )
        );
    }

    public static void send(Entity entity) {
        // A client-side entity produces no packet at all.
        if (!entity.level().isClientSide()) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, snapshot(entity));
        }
    }

    /**
     * Unlike the broadcast overload, this has no client-side check, so it must be called with
     * server entities.
     */
    public static void send(ServerPlayer viewer, Entity entity) {
        PacketDistributor.sendToPlayer(viewer, snapshot(entity));
    }

    private static State snapshot(Entity entity) {
        return new State(
                entity.level().dimension().location(),
                entity.getId(),
                entity.getUUID(),
                OutlawAllayHeads.isHeadless(entity),
                OutlawAllayHeads.pullStartedAt(entity),
                entity.level().getGameTime()
        );
    }

    public record State(
            ResourceLocation dimension,
            int entityId,
            UUID uuid,
            boolean headless,
            long pullStartedAt,
            long serverTime
    ) implements CustomPacketPayload {
        /**
         * Builds a state with no pull in progress (-1) and a server time of 0.
         */
        public State(
                ResourceLocation dimension,
                int id,
                UUID uuid,
                boolean headless
        ) {
            this(dimension, id, uuid, headless, -1L, 0L);
        }

        public static final Type<State> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("soldarel", "outlaw_allay_headless"));

        /**
         * `decode` must read the fields in exactly the order `encode` writes them: location,
         * var-int id, UUID, boolean, then the two longs. Reordering either side corrupts every
         * later field.
         */
        public static final StreamCodec<
                RegistryFriendlyByteBuf,
                State
                > CODEC = new StreamCodec<>() {
            @Override
            public State decode(
                    RegistryFriendlyByteBuf buffer
            ) {
                return new State(
                        buffer.readResourceLocation(),
                        buffer.readVarInt(),
                        buffer.readUUID(),
                        buffer.readBoolean(),
                        buffer.readLong(),
                        buffer.readLong()
                );
            }

            @Override
            public void encode(
                    RegistryFriendlyByteBuf buffer,
                    State state
            ) {
                buffer.writeResourceLocation(state.dimension());
                buffer.writeVarInt(state.entityId());
                buffer.writeUUID(state.uuid());
                buffer.writeBoolean(state.headless());
                buffer.writeLong(state.pullStartedAt());
                buffer.writeLong(state.serverTime());
            }
        };

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }
}
