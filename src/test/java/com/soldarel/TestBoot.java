package com.soldarel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.neoforged.api.distmarker.Dist;
import standin.Launcher;

/** Boots the mod once per JVM through the stand-in loader, in the client Dist (which holds the server's parts too). */
final class TestBoot {
    static Launcher mod() {
        try {
            Launcher launcher = Launcher.boot(Dist.CLIENT, Files.createTempDirectory("soldarel-test"));
            launcher.startServer();
            return launcher;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TestBoot() {
    }
}
