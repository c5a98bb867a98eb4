// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** One registered config file of a mod: loaded from the config folder, corrected and saved. */
public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;
    private final String modId;
    private CommentedFileConfig data;

    public ModConfig(Type type, IConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public String getModId() {
        return modId;
    }

    public void load(Path folder) {
        Path file = folder.resolve(fileName);
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        data.load();
        if (spec.correct(data)) {
            data.save();
        }
        spec.acceptConfig(data);
    }

    public void save() {
        if (data != null) {
            data.save();
        }
    }

    public void unload() {
        if (data != null) {
            data.close();
            spec.acceptConfig(null);
            data = null;
        }
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
