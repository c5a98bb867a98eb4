/*
 * Syncs each entity's vermin morph state from server to clients and keeps the last state received
 * per entity UUID in a client-side map. The server builds a State from VerminMorph and sends it
 * either to everyone tracking the entity plus the entity itself, or to a single viewer. The client
 * handler stores active states and removes inactive ones on the main thread. Lookups match the
 * stored entity id and dimension against the live entity, so a stale entry with another id or
 * dimension reads as inactive.
 */
package com.soldarel.content.vermin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "soldarel", bus = EventBusSubscriber.Bus.MOD)
public final class VerminPayload {
    /**
     * Keyed by UUID and holding only active states, because an inactive packet removes the entry
     * instead of storing it.
     */
    private static final Map<UUID, State> CLIENT = new ConcurrentHashMap<>();
    private VerminPayload() { }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("vermin_2");
        // enqueueWork moves the map update onto the client main thread.
        registrar.playToClient(State.TYPE, State.CODEC, (State payload, IPayloadContext context) -> context.enqueueWork(() -> {
            if (payload.active) {
                // Caps the map at 4096 entries: once full, unseen UUIDs are dropped, but UUIDs
                // already present can still be updated.
                if (CLIENT.size() < 4096 || CLIENT.containsKey(payload.uuid)) {
                    CLIENT.put(payload.uuid, payload);
                }
            } else {
                CLIENT.remove(payload.uuid);
            }
        }));
    }

    public static boolean clientActive(Entity entity) {
        State state = CLIENT.get(entity.getUUID());
        // active is not rechecked because only active states are stored; a mismatched entity id or
        // dimension, e.g. after the entity reappears in another dimension, returns false.
        return state != null && state.entityId == entity.getId()
                && state.dimension.equals(entity.level().dimension().location());
    }

    public static boolean clientEndermite(Entity entity) {
        State state = CLIENT.get(entity.getUUID());
        // Same checks as clientActive, plus the active and endermite flags.
        return state != null && state.active && state.endermite && state.entityId == entity.getId()
                && state.dimension.equals(entity.level().dimension().location());
    }

    public static void clearClientStates() { CLIENT.clear(); }

    public static void forgetClient(Entity entity) { CLIENT.remove(entity.getUUID()); }

    private static State state(Entity entity) {
        // The cast is unchecked, so callers must pass a LivingEntity or a ClassCastException is
        // thrown.
        LivingEntity living = (LivingEntity) entity;
        return new State(entity.level().dimension().location(), entity.getId(),
                entity.getUUID(), VerminMorph.active(living), VerminMorph.endermite(living));
    }

    public static void send(Entity entity) {
        // Including the entity itself means a morphed player's own client also receives its state.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, state(entity));
    }

    public static void send(ServerPlayer viewer, Entity entity) {
        PacketDistributor.sendToPlayer(viewer, state(entity));
    }

    public record State(ResourceLocation dimension, int entityId, UUID uuid, boolean active,
                        boolean endermite) implements CustomPacketPayload {
        /**
         * Four-argument form for states that are not endermite.
         */
        public State(
                ResourceLocation dimension,
                int entityId,
                UUID uuid,
                boolean active
        ) {
            this(dimension, entityId, uuid, active, false);
        }

        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("soldarel", "vermin"));

        /**
         * decode must read fields in the order encode writes them (dimension, var-int id, UUID,
         * active, endermite); any mismatch would misread every later field.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC =
                new StreamCodec<>() {
                    @Override
                    public State decode(RegistryFriendlyByteBuf buffer) {
                        return new State(buffer.readResourceLocation(), buffer.readVarInt(),
                                buffer.readUUID(), buffer.readBoolean(), buffer.readBoolean());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, State value) {
                        buffer.writeResourceLocation(value.dimension);
                        buffer.writeVarInt(value.entityId);
                        buffer.writeUUID(value.uuid);
                        buffer.writeBoolean(value.active);
                        buffer.writeBoolean(value.endermite);
                    }
                };

        @Override
        public Type<State> type() { return TYPE; }
    }
}
