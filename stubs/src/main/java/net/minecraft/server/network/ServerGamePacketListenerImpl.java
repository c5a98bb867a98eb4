// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

/** A player's connection on the server side: what is sent to the client is kept, in order, as sent. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** Sends a mod payload, wrapped in its custom payload packet. */
    public void send(CustomPacketPayload payload) {
        send(new ClientboundCustomPayloadPacket(payload));
    }

    /** The packets sent to this player so far (the stand-in's record of the network). */
    public List<Packet<?>> sentPackets() {
        return Collections.unmodifiableList(sent);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(x, y, z, yRot, xRot, Set.of());
    }

    /** Moves the player; the coordinates named in {@code relatives} are offsets from where it is. */
    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relatives) {
        player.absMoveTo(relatives.contains(RelativeMovement.X) ? player.getX() + x : x,
                relatives.contains(RelativeMovement.Y) ? player.getY() + y : y,
                relatives.contains(RelativeMovement.Z) ? player.getZ() + z : z,
                relatives.contains(RelativeMovement.Y_ROT) ? player.getYRot() + yRot : yRot,
                relatives.contains(RelativeMovement.X_ROT) ? player.getXRot() + xRot : xRot);
    }

    /** Accepts the player's current position as its last good one; no movement checks run here. */
    public void resetPosition() {
    }
}
