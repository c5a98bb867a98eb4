// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server: those in its levels. */
public class PlayerList {
    private final MinecraftServer server;
    private final ServerOpList ops = new ServerOpList();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            players.addAll(level.players());
        }
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        return getPlayers().stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        return getPlayers().stream().filter(player -> player.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public ServerOpList getOps() {
        return ops;
    }

    /** Sends the message to every player (as a system message, or over the action bar). */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : getPlayers()) {
            if (overlay) {
                player.displayClientMessage(message, true);
            } else {
                player.sendSystemMessage(message);
            }
        }
    }
}
