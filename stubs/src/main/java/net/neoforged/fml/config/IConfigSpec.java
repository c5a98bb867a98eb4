// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /** Fills what the file lacks or holds wrongly with the defaults; returns whether anything changed. */
    boolean correct(CommentedConfig config);

    void acceptConfig(CommentedConfig config);

    boolean isLoaded();
}
