/*
 * Names the mod's config files relative to the game config directory and migrates older layouts on
 * disk. prepare resolves the config directory and calls migrate, which creates the soldarel
 * folder, copies a legacy common file into place, and then folds per-color pillow switches in
 * items.toml into one entry. Any IOException along the way is rethrown as an
 * IllegalStateException.
 */
package com.soldarel;

import com.soldarel.content.PillowBlock;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class SoldarelConfigFiles {
    /**
     * These paths are relative to the config root and all live inside the soldarel subfolder that
     * migrate creates.
     */
    public static final String COMMON = "soldarel/common.toml";
    public static final String PEGBEAD = "soldarel/pegbead.toml";
    public static final String ITEMS = "soldarel/items.toml";
    public static final String SCARY_FURNACE = "soldarel/scary_furnace.toml";
    public static final String AWARDS = "soldarel/awards.toml";
    public static final String LASSO = "soldarel/lasso.toml";
    public static final String DRINK_ALIAS = "soldarel/drink_alias.toml";

    public static void prepare() {
        migrate(FMLPaths.CONFIGDIR.get());
    }

    public static void migrate(Path configRoot) {
        try {
            // This makes sure the folder exists before any copy targets it; the call does nothing
            // if the folder is already there.
            Files.createDirectories(configRoot.resolve("soldarel"));
            Path legacy = configRoot.resolve("soldarel-common.toml");
            Path target = configRoot.resolve(COMMON);
            // The copy happens only when the new file is missing, so an existing common.toml is
            // never overwritten, and the legacy file is left in place.
            if (Files.isRegularFile(legacy) && !Files.exists(target)) {
                Files.copy(legacy, target);
            }
            migrateItemGroups(configRoot.resolve(ITEMS));
        } catch (IOException error) {
            throw new IllegalStateException("Cannot prepare Soldarel config directory", error);
        }
    }

    /** Folds legacy per-color pillow switches into the single "items.pillows" entry, keeping a backup. */
    public static void migrateItemGroups(Path file) throws IOException {
        // Nothing is done if items.toml does not exist yet.
        if (!Files.isRegularFile(file)) return;
        // The file config is closed by try-with-resources, including on the early return below.
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).sync().build()) {
            config.load();
            boolean found = false;
            boolean enabled = true;
            for (PillowBlock.PillowColor color : PillowBlock.PillowColor.values()) {
                Object old = config.get("items." + color.pillowId());
                // Only Boolean values count, and they are ANDed together, so white=true with
                // red=false gives pillows=false.
                if (old instanceof Boolean value) { found = true; enabled &= value; }
            }
            if (!found) return;
            // For items.toml the backup is named "items.toml.before-pillow-group.bak"; it is
            // written once and never replaced.
            Path backup = file.resolveSibling(file.getFileName() + ".before-pillow-group.bak");
            if (!Files.exists(backup)) Files.copy(file, backup);
            // A "pillows" boolean that already exists takes precedence over the folded value.
            if (!(config.get("items.pillows") instanceof Boolean)) config.set("items.pillows", enabled);
            for (PillowBlock.PillowColor color : PillowBlock.PillowColor.values()) {
                // Every color key is removed, whether or not it held a Boolean.
                config.remove("items." + color.pillowId());
            }
            config.save();
        }
    }

    private SoldarelConfigFiles() {}
}
