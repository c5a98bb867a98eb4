// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server.players;

/** The operators of the server; the stand-in names none. */
public class ServerOpList {
    public boolean isEmpty() {
        return true;
    }
}
