// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.sounds;

/** The sound thread's executor. */
public class SoundEngineExecutor {
}
