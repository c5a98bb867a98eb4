/*
 * Carries the dash between client and server. A Request carries a direction code from the client
 * to VerminDash.request on the server thread. A State goes out on every start and stop, and the
 * client keeps valid active States in a UUID-keyed map. Client code reads that map through
 * clientActive and clientStates, and the receiver hook sees every arriving State.
 */
package com.soldarel.content.vermin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "soldarel", bus = EventBusSubscriber.Bus.MOD)
public final class VerminDashPayload {
    /**
     * Concurrent map, because it is written inside enqueued handlers and may be read from
     * elsewhere on the client.
     */
    private static final Map<UUID, State> CLIENT = new ConcurrentHashMap<>();
    /**
     * Called for every received State, including those that were rejected or removed; the default
     * does nothing.
     */
    public static Consumer<State> receiver = state -> {};
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("soldarel", path); }

    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar version string must match on both sides for the payloads to be accepted.
        PayloadRegistrar r = event.registrar("vermin_dash_1");
        // Queued onto the main thread; VerminDash.request does all validation, including the
        // direction range.
        r.playToServer(Request.TYPE, Request.CODEC, (s, c) -> c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer player) VerminDash.request(player, s.direction); }));
        // Only active, sane states are kept; the client map is capped unless the entry already exists.
        r.playToClient(State.TYPE, State.CODEC, (s, c) -> c.enqueueWork(() -> { if (s.active && s.ticks > 0 && s.ticks <= 24 && Double.isFinite(s.position.lengthSqr()) && Double.isFinite(s.direction.lengthSqr())) { if (CLIENT.size() < 256 || CLIENT.containsKey(s.uuid)) CLIENT.put(s.uuid, s); } else CLIENT.remove(s.uuid); receiver.accept(s); }));
    }
    /**
     * The entity id and dimension must also match, so a stale entry for a reused UUID, or one from
     * another dimension, does not count as active.
     */
    public static boolean clientActive(LivingEntity entity) { State state = CLIENT.get(entity.getUUID()); return state != null && state.entityId == entity.getId() && state.dimension.equals(entity.level().dimension().location()); }
    /**
     * Returns a snapshot, so callers can iterate while the map changes.
     */
    public static Collection<State> clientStates() { return List.copyOf(CLIENT.values()); }
    public static void forget(UUID uuid) { CLIENT.remove(uuid); }
    public static void clear() { CLIENT.clear(); }
    /**
     * Sent to every player tracking the entity and to the entity itself if it is a player.
     */
    public static void send(LivingEntity entity, boolean active, Vec3 direction, int level, int ticks) { PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new State(entity.level().dimension().location(), entity.getId(), entity.getUUID(), active, entity.position(), direction, level, ticks)); }
    /**
     * Direction is a var-int code; the server accepts only 0 to 3.
     */
    public record Request(int direction) implements CustomPacketPayload { public static final Type<Request> TYPE = new Type<>(id("vermin_dash_request")); public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() { @Override public Request decode(RegistryFriendlyByteBuf b) { return new Request(b.readVarInt()); } @Override public void encode(RegistryFriendlyByteBuf b, Request r) { b.writeVarInt(r.direction); } }; @Override public Type<Request> type() { return TYPE; } }
    /**
     * The decode order must match the encode order field for field: dimension, id, UUID, flag,
     * position, direction, level, ticks.
     */
    public record State(ResourceLocation dimension, int entityId, UUID uuid, boolean active, Vec3 position, Vec3 direction, int level, int ticks) implements CustomPacketPayload { public static final Type<State> TYPE = new Type<>(id("vermin_dash_state")); public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = new StreamCodec<>() { @Override public State decode(RegistryFriendlyByteBuf b) { return new State(b.readResourceLocation(), b.readVarInt(), b.readUUID(), b.readBoolean(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readVarInt(), b.readVarInt()); } @Override public void encode(RegistryFriendlyByteBuf b, State s) { b.writeResourceLocation(s.dimension); b.writeVarInt(s.entityId); b.writeUUID(s.uuid); b.writeBoolean(s.active); b.writeDouble(s.position.x); b.writeDouble(s.position.y); b.writeDouble(s.position.z); b.writeDouble(s.direction.x); b.writeDouble(s.direction.y); b.writeDouble(s.direction.z); b.writeVarInt(s.level); b.writeVarInt(s.ticks); } }; @Override public Type<State> type() { return TYPE; } }
    private VerminDashPayload() {}
}
