// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;

/** Plays no music. */
public class MusicManager {
    public MusicManager(Minecraft minecraft) {
    }

    public void stopPlaying() {
    }
}
