/*
 * Carries projection state and capture events from the server to clients, then hands received
 * packets to replaceable client callbacks. Server code calls send to push a State snapshot built
 * from ProjectionEvents, or capture to announce a captured victim with a point to show it at.
 * register binds each payload type to its codec and a handler that queues the work on the client
 * thread before passing the payload to stateReceiver or captureReceiver.
 */
package com.soldarel.content.projector;

import com.soldarel.Soldarel;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Versioned client-bound packets carrying projection state and capture events. */
public final class ProjectionPayloads {
    /**
     * These hooks are public mutable fields with no-op defaults, so the code runs even when no
     * client code has assigned its own lambdas.
     */
    public static Predicate<Entity> clientProjection = entity -> false;
    public static ToIntFunction<Entity> clientFlags = entity -> 0;
    public static Consumer<State> stateReceiver = payload -> {};
    public static Consumer<Capture> captureReceiver = payload -> {};

    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string labels the wire layouts below, so changing either codec's field order
        // goes with a new version.
        event.registrar("2")
            .playToClient(State.TYPE, State.CODEC, (payload, context) -> context.enqueueWork(
                () -> stateReceiver.accept(payload)))
            .playToClient(Capture.TYPE, Capture.CODEC, (payload, context) -> context.enqueueWork(
                () -> captureReceiver.accept(payload)));
    }

    public static void send(Entity entity) {
        // Calls made on a client are ignored; the snapshot goes to every player tracking the
        // entity, plus the entity itself when it is a player.
        if (!entity.level().isClientSide())
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, snapshot(entity));
    }

    public static void send(ServerPlayer viewer, Entity entity) {
        // Targets one viewer, and only while that viewer is in the same level as the entity.
        if (!entity.level().isClientSide() && viewer.level() == entity.level())
            PacketDistributor.sendToPlayer(viewer, snapshot(entity));
    }

    public static void capture(LivingEntity victim, ServerPlayer owner) {
        if (victim.level().isClientSide() || victim.level() != owner.level()) return;
        // The point sits at 55% of the victim's height, so a 2.0-tall mob standing at y 64 gives y
        // 65.1.
        Capture payload = new Capture(victim.getId(), victim.getUUID(), owner.getId(), owner.getUUID(),
            victim.getX(), victim.getY() + victim.getBbHeight() * 0.55, victim.getZ());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(victim, payload);
        // The owner is also sent the packet directly, so it arrives even when the owner does not
        // track the victim; an owner who does track it receives it from both calls.
        PacketDistributor.sendToPlayer(owner, payload);
    }

    private static State snapshot(Entity entity) {
        return new State(entity.getId(), entity.getUUID(), ProjectionEvents.isProjection(entity),
            ProjectionEvents.flags(entity));
    }

    public record State(int entityId, UUID entityUuid, boolean projection, int flags)
        implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(Soldarel.id("projection_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // The write order must match the decoder's read order exactly; a flag mask of 127
                // or less encodes as a single varint byte.
                buffer.writeVarInt(payload.entityId());
                buffer.writeUUID(payload.entityUuid());
                buffer.writeBoolean(payload.projection());
                buffer.writeVarInt(payload.flags());
            },
            buffer -> new State(buffer.readVarInt(), buffer.readUUID(), buffer.readBoolean(),
                buffer.readVarInt()));

        /**
         * This constructor leaves every flag bit clear.
         */
        public State(int entityId, UUID entityUuid, boolean projection) {
            this(entityId, entityUuid, projection, 0);
        }

        @Override public Type<State> type() { return TYPE; }
    }

    public record Capture(int victimId, UUID victimUuid, int ownerId, UUID ownerUuid,
        double x, double y, double z) implements CustomPacketPayload {
        public static final Type<Capture> TYPE = new Type<>(Soldarel.id("projection_capture"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Capture> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // The fields follow the same order as the decoder reads them, with the position
                // sent as full doubles.
                buffer.writeVarInt(payload.victimId());
                buffer.writeUUID(payload.victimUuid());
                buffer.writeVarInt(payload.ownerId());
                buffer.writeUUID(payload.ownerUuid());
                buffer.writeDouble(payload.x());
                buffer.writeDouble(payload.y());
                buffer.writeDouble(payload.z());
            },
            buffer -> new Capture(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(),
                buffer.readUUID(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));

        @Override public Type<Capture> type() { return TYPE; }
    }

    private ProjectionPayloads() {}
}
