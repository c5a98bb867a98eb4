// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server.network;

import javax.annotation.Nullable;

/** Text as a player typed it, and as the chat filter left it (null when the filter removed it all). */
public record FilteredText(String raw, @Nullable String filtered) {
    public String filteredOrEmpty() {
        return filtered != null ? filtered : "";
    }
}
