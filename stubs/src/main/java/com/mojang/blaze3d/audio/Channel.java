// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

/** One OpenAL source; plays nothing here. */
public class Channel {
    public void play() {
    }

    public void stop() {
    }

    public void setSelfPosition(Vec3 source) {
    }

    public void setPitch(float pitch) {
    }

    public void setLooping(boolean looping) {
    }

    public void setVolume(float volume) {
    }

    public void disableAttenuation() {
    }

    public void linearAttenuation(float linearAttenuation) {
    }

    public void setRelative(boolean relative) {
    }

    public void attachStaticBuffer(SoundBuffer buffer) {
    }
}
