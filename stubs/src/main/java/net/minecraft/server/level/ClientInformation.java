// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server.level;

/** The client's settings a server player is made with; the stand-in keeps only the language. */
public record ClientInformation(String language) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us");
    }
}
