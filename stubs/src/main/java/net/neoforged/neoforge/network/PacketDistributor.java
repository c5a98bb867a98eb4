// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.network;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends payloads. Sends to players go through each player's connection, which records them; sends to the server go through
 * the client's connection. Fake players receive nothing. A player tracks what is in its own level.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send serverbound payloads without a connection");
        }
        connection.send(payload);
        for (CustomPacketPayload each : payloads) {
            connection.send(each);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player instanceof FakePlayer) {
            return;
        }
        player.connection.send(payload);
        for (CustomPacketPayload each : payloads) {
            player.connection.send(each);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            throw new IllegalStateException("Cannot send clientbound payloads without a server");
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendToPlayer(player, payload, payloads);
        }
    }

    /**
     * Sends to every player in the entity's level other than the entity itself, however far away.
     * NeoForge sends only to the players whose chunk map tracks the entity.
     */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : players(entity.level())) {
            if (player != entity) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendToPlayersTrackingEntity(entity, payload, payloads);
        if (entity instanceof ServerPlayer player) {
            sendToPlayer(player, payload, payloads);
        }
    }

    /**
     * The chunk position is ignored, so every player in the level receives the payloads. NeoForge
     * picks only the players that have that chunk in view.
     */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : players(level)) {
            sendToPlayer(player, payload, payloads);
        }
    }

    private static List<ServerPlayer> players(Level level) {
        return level instanceof ServerLevel serverLevel ? List.copyOf(serverLevel.players()) : List.of();
    }
}
