// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing: no sound is ever active. */
public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine(this);

    public void play(SoundInstance sound) {
    }

    public void playDelayed(SoundInstance sound, int delay) {
    }

    public void stop(SoundInstance sound) {
    }

    public void stop() {
    }

    public boolean isActive(SoundInstance sound) {
        return false;
    }
}
