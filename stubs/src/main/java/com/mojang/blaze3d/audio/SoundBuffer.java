// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

/** Sample data for a static sound; no OpenAL buffer is made. */
public class SoundBuffer {
    public SoundBuffer(ByteBuffer data, AudioFormat format) {
    }

    public void releaseAlBuffer() {
    }
}
