// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.network;

/** The link to the other side; no bytes travel in the stand-in. */
public class Connection {
}
