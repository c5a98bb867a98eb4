// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.multiplayer;

/** The advancements the server sent to this client. */
public class ClientAdvancements {
}
