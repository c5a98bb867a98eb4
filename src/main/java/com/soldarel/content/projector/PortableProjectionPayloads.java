/*
 * Defines two client-bound packets, Appearance and Beam, with their stream codecs and registers
 * them under protocol version "1". On receipt, each packet is handed on the client thread to a
 * static consumer that does nothing until client code replaces it. The server-side helpers build
 * the packets and send them to the actor and everyone tracking it, or to one viewer. Each send is
 * skipped on the logical client. The actor is named by both its network id and its UUID, and
 * preview tags are copied before sending.
 */
package com.soldarel.content.projector;

import com.soldarel.Soldarel;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Client-bound packets of the portable projector: an actor's projected appearance and its charging beam. */
public final class PortableProjectionPayloads {
    /**
     * These receivers start as no-ops, so arriving packets are dropped until client code assigns
     * real handlers.
     */
    public static Consumer<Appearance> appearanceReceiver = payload -> {};
    public static Consumer<Beam> beamReceiver = payload -> {};

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string. enqueueWork moves each receiver call
        // off the network thread onto the client's main thread.
        event.registrar("1")
            .playToClient(Appearance.TYPE, Appearance.CODEC, (payload, context) -> context.enqueueWork(
                () -> appearanceReceiver.accept(payload)))
            .playToClient(Beam.TYPE, Beam.CODEC, (payload, context) -> context.enqueueWork(
                () -> beamReceiver.accept(payload)));
    }

    /** The actor looks like the previewed mob (an empty preview ends it), for everyone tracking it and itself. */
    public static void appearance(LivingEntity actor, CompoundTag preview, int scalePercent, boolean realistic) {
        // The preview is copied, so later changes by the caller do not alter the packet once it
        // has been built.
        if (!actor.level().isClientSide())
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor,
                new Appearance(actor.getId(), actor.getUUID(), preview.copy(), scalePercent, realistic));
    }

    /** The same, for one viewer that starts tracking the actor. */
    public static void appearance(ServerPlayer viewer, LivingEntity actor, CompoundTag preview, int scalePercent,
        boolean realistic) {
        // Entity ids are only meaningful within one level, so a viewer in another level gets
        // nothing.
        if (!actor.level().isClientSide() && viewer.level() == actor.level())
            PacketDistributor.sendToPlayer(viewer,
                new Appearance(actor.getId(), actor.getUUID(), preview.copy(), scalePercent, realistic));
    }

    /** The actor starts charging a cast of the previewed mob for the given ticks. */
    public static void startBeam(LivingEntity actor, int durationTicks, CompoundTag preview, ProjectionOptions options) {
        if (!actor.level().isClientSide())
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor, new Beam(actor.getId(), actor.getUUID(), true,
                preview.copy(), options.scalePercent(), options.realistic(), durationTicks));
    }

    public static void stopBeam(LivingEntity actor) {
        // A stopping beam carries active false. Its other fields hold neutral values: an empty
        // preview, 100 percent scale, not realistic and 0 ticks.
        if (!actor.level().isClientSide())
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor, new Beam(actor.getId(), actor.getUUID(), false,
                new CompoundTag(), 100, false, 0));
    }

    private static CompoundTag readTag(RegistryFriendlyByteBuf buffer) {
        // readNbt can yield null, so readTag substitutes an empty tag, and the records never hold
        // a null preview.
        CompoundTag tag = buffer.readNbt();
        return tag == null ? new CompoundTag() : tag;
    }

    public record Appearance(int entityId, UUID entityUuid, CompoundTag preview, int scalePercent, boolean realistic)
        implements CustomPacketPayload {
        public static final Type<Appearance> TYPE = new Type<>(Soldarel.id("portable_appearance"));
        /**
         * The reader below must read fields in exactly the order written here: id, UUID, preview,
         * scale, realistic.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Appearance> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.entityId());
                buffer.writeUUID(payload.entityUuid());
                buffer.writeNbt(payload.preview());
                buffer.writeVarInt(payload.scalePercent());
                buffer.writeBoolean(payload.realistic());
            },
            buffer -> new Appearance(buffer.readVarInt(), buffer.readUUID(), readTag(buffer), buffer.readVarInt(),
                buffer.readBoolean()));

        @Override public Type<Appearance> type() { return TYPE; }
    }

    /**
     * active tells a start packet from a stop packet. duration is the charge time in ticks given
     * to startBeam.
     */
    public record Beam(int entityId, UUID entityUuid, boolean active, CompoundTag preview, int scalePercent,
        boolean realistic, int duration) implements CustomPacketPayload {
        public static final Type<Beam> TYPE = new Type<>(Soldarel.id("portable_beam"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Beam> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.entityId());
                buffer.writeUUID(payload.entityUuid());
                buffer.writeBoolean(payload.active());
                buffer.writeNbt(payload.preview());
                buffer.writeVarInt(payload.scalePercent());
                buffer.writeBoolean(payload.realistic());
                buffer.writeVarInt(payload.duration());
            },
            buffer -> new Beam(buffer.readVarInt(), buffer.readUUID(), buffer.readBoolean(), readTag(buffer),
                buffer.readVarInt(), buffer.readBoolean(), buffer.readVarInt()));

        @Override public Type<Beam> type() { return TYPE; }
    }

    private PortableProjectionPayloads() {}
}
