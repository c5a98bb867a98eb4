package com.soldarel;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.api.distmarker.Dist;
import standin.Launcher;

/**
 * Boots the mod once per JVM through the stand-in loader, in the client Dist (which holds the server's parts too),
 * and starts its server. Tests share that one world: each works in its own {@link #area()}.
 */
public final class TestBoot {
    private static int areas;
    private static int players;

    /**
     * Creating the temporary directory can fail. That failure is rethrown unchecked so that tests
     * can call this from their field initializers.
     */
    public static Launcher mod() {
        try {
            Launcher launcher = Launcher.boot(Dist.CLIENT, Files.createTempDirectory("soldarel-test"));
            launcher.startServer();
            return launcher;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ServerLevel level() {
        return mod().server.overworld();
    }

    /** A fresh corner of the overworld at y 64, a thousand blocks from every other test's. */
    public static synchronized BlockPos area() {
        mod();
        // Synchronized with a pre-increment, so no two callers share a counter value and x is
        // never 0. The third call, for example, gives (3000, 64, 1000).
        return new BlockPos(1000 * ++areas, 64, 1000);
    }

    /** A new player joined at the position, with a connection that records what is sent to it. */
    public static synchronized ServerPlayer player(BlockPos pos) {
        ServerLevel level = level();
        // The names run Tester1, Tester2 and so on. nameUUIDFromBytes maps the same name to the
        // same UUID, so the counter is what keeps players apart.
        String name = "Tester" + ++players;
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name),
                ClientInformation.createDefault());
        // The listener is not kept here. Constructing it makes it the player's connection, and
        // tests later read that connection's sent packets.
        new ServerGamePacketListenerImpl(level.getServer(), null, player, null);
        // Adding 0.5 to x and z puts the player in the middle of the block rather than on its
        // corner.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addNewPlayer(player);
        return player;
    }

    private TestBoot() {
    }
}
