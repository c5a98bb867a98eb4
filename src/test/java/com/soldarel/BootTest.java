package com.soldarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import standin.Launcher;

class BootTest {
    @Test
    void bootRegistersEachConfigUnderItsFileAndLoadsIt() {
        Launcher launcher = TestBoot.mod();
        assertEquals("soldarel", launcher.modId);
        assertEquals(List.of("soldarel.mixins.json"), launcher.mixinConfigs);
        List<String> files = launcher.container.getConfigs().stream().map(ModConfig::getFileName).toList();
        assertTrue(files.containsAll(List.of("soldarel/common.toml", "soldarel/pegbead.toml",
                "soldarel/scary_furnace.toml", "soldarel/awards.toml", "soldarel/lasso.toml")), files.toString());
        for (ModConfig config : launcher.container.getConfigs()) {
            assertTrue(config.getSpec().isLoaded(), config.getFileName());
            assertTrue(Files.isRegularFile(FMLPaths.CONFIGDIR.get().resolve(config.getFileName())), config.getFileName());
        }
        launcher.runTicks(3);
        assertTrue(launcher.server.getTickCount() >= 3);
    }
}
