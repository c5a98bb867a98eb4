package com.soldarel.client;

import com.soldarel.mixin.SoundEngineAccessor;
import com.soldarel.mixin.SoundManagerAccessor;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.SoundBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;
import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A continuous, synthesized melodica tone on one sound-engine channel. Each note is a short looping buffer
 * of a reed-like waveform; changing the note swaps the buffer on the same channel (detaching the old one
 * first, see {@link ManagedHarmonicaChannel}). Vibrato nudges the pitch on alternate ticks.
 * All channel work runs on the sound thread.
 */
public final class MelodicaToneEngine {
    /**
     * Signed 16-bit little-endian mono at 44.1 kHz. This must match the bytes that synthesize
     * writes, so change both together.
     */
    private static final int SAMPLE_RATE = 44_100;
    private static final AudioFormat FORMAT = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
    private static final float BASE_GAIN = 0.35F;
    private static final float VIBRATO_PITCH = 1.012F;
    private static final float HEARING_DISTANCE = 24.0F;
    /**
     * Amplitudes of the fundamental and the next four overtones. Their sum, 2.17, is the divisor
     * that keeps each sample within full scale.
     */
    private static final double[] HARMONICS = {1.0, 0.5, 0.35, 0.2, 0.12};

    private final boolean relative;
    @Nullable
    private CompletableFuture<ChannelAccess.ChannelHandle> pending;
    @Nullable
    private ChannelAccess.ChannelHandle handle;
    /**
     * No note is attached yet. Any real note differs from this value, so the next update
     * synthesizes a buffer.
     */
    private int midiNote = Integer.MIN_VALUE;
    private boolean stopped;
    /** The buffer attached to the channel; only touched on the sound thread. */
    @Nullable
    private SoundBuffer buffer;

    /** The local player's own tone, heard at the listener. */
    public MelodicaToneEngine() {
        this(true);
    }

    /** @param relative true for a tone at the listener, false for one placed in the world */
    public MelodicaToneEngine(boolean relative) {
        this.relative = relative;
    }

    public void updateTone(int midiNote, boolean vibrato, boolean highPhase, float volume) {
        update(midiNote, vibrato, highPhase, volume, Vec3.ZERO);
    }

    public void updateSpatialTone(int midiNote, boolean vibrato, boolean highPhase, float volume, Vec3 position) {
        update(midiNote, vibrato, highPhase, volume, position);
    }

    /** Silences the tone; the sound engine frees the stopped channel. */
    public void stop() {
        // Once stopped, update does nothing, so this engine cannot be restarted.
        stopped = true;
        // A channel still being created is stopped once it arrives. A null result means no free
        // channel, so there is nothing to stop.
        CompletableFuture<ChannelAccess.ChannelHandle> channel = handle != null
                ? CompletableFuture.completedFuture(handle) : pending;
        handle = null;
        pending = null;
        if (channel != null) {
            channel.thenAccept(target -> {
                if (target != null) {
                    target.execute(open -> {
                        open.stop();
                        releaseBuffer(open);
                    });
                }
            });
        }
    }

    /** The sound engine was rebuilt and took its channels and buffers with it: only forget them. */
    public void abandonAfterSoundReload() {
        stopped = true;
        handle = null;
        pending = null;
        // The buffer is only dropped, not released, because its AL buffer went with the old
        // engine.
        buffer = null;
    }

    private void update(int midiNote, boolean vibrato, boolean highPhase, float volume, Vec3 position) {
        // Negative notes are ignored and leave the current tone as it is. Nothing plays until a
        // channel has been obtained.
        if (stopped || midiNote < 0 || !acquire()) {
            return;
        }
        // The buffer is synthesized only when the note changes, and on the caller's thread. A
        // repeated note only updates pitch, volume and position.
        SoundBuffer next = midiNote != this.midiNote ? synthesize(midiNote) : null;
        this.midiNote = midiNote;
        // A 1.2% pitch rise is about 21 cents, a fifth of a semitone.
        float pitch = vibrato && highPhase ? VIBRATO_PITCH : 1.0F;
        // Volume is clamped to 0..1, so the gain never exceeds 0.35.
        float gain = Mth.clamp(volume, 0.0F, 1.0F) * BASE_GAIN;
        handle.execute(channel -> {
            if (next != null) {
                // The order matters: stop the source, detach and delete the old buffer, then
                // attach the new one. OpenAL refuses to delete a buffer still attached to a
                // source.
                channel.stop();
                releaseBuffer(channel);
                buffer = next;
                channel.attachStaticBuffer(next);
                channel.setLooping(true);
            }
            channel.setPitch(pitch);
            channel.setVolume(gain);
            channel.setRelative(relative);
            channel.setSelfPosition(relative ? Vec3.ZERO : position);
            if (relative) {
                channel.disableAttenuation();
            } else {
                channel.linearAttenuation(HEARING_DISTANCE);
            }
            // Only a new buffer needs play(). Otherwise the looping buffer keeps sounding with the
            // new settings.
            if (next != null) {
                channel.play();
            }
        });
    }

    /**
     * Never blocks. It requests a channel, then returns false until the request resolves, and true
     * only while a live handle is held.
     */
    private boolean acquire() {
        if (handle != null && handle.isStopped()) {
            // The engine stopped and freed our channel: start over on a new one
            handle = null;
            // Forgetting the note makes this same update attach a fresh buffer to the new channel.
            midiNote = Integer.MIN_VALUE;
        }
        if (handle != null) {
            return true;
        }
        if (pending == null) {
            SoundManagerAccessor manager = (SoundManagerAccessor) Minecraft.getInstance().getSoundManager();
            pending = ((SoundEngineAccessor) manager.soldarel$getSoundEngine()).soldarel$getChannelAccess()
                    .createHandle(Library.Pool.STATIC);
        }
        if (!pending.isDone()) {
            return false;
        }
        // A null handle means no channel was free; ask again next time
        handle = pending.isCompletedExceptionally() ? null : pending.getNow(null);
        pending = null;
        return handle != null;
    }

    /**
     * Runs on the sound thread against the channel the buffer is attached to. It detaches before
     * releasing.
     */
    private void releaseBuffer(Channel channel) {
        ((ManagedHarmonicaChannel) channel).soldarel$detachStaticBuffer();
        if (buffer != null) {
            buffer.releaseAlBuffer();
            buffer = null;
        }
    }

    private static SoundBuffer synthesize(int midiNote) {
        // Equal temperament with MIDI 69 (A4) at 440 Hz. For example, MIDI 60 gives 261.63 Hz.
        double frequency = 440.0 * Math.pow(2.0, (midiNote - 69) / 12.0);
        // A whole number of periods in about a quarter second, so the loop joins without a click
        int periods = Math.max(1, (int) Math.round(frequency * 0.25));
        // The phase below fits exactly `periods` cycles into `samples`, so rounding shifts the
        // pitch slightly instead of leaving a seam. At 440 Hz: 110 periods and 11025 samples.
        int samples = (int) Math.round(periods * SAMPLE_RATE / frequency);
        double norm = 0.0;
        for (double harmonic : HARMONICS) {
            norm += harmonic;
        }
        // Two bytes per 16-bit sample.
        ByteBuffer data = ByteBuffer.allocateDirect(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            double phase = 2.0 * Math.PI * periods * i / samples;
            double value = 0.0;
            for (int h = 0; h < HARMONICS.length; h++) {
                value += HARMONICS[h] * Math.sin((h + 1) * phase);
            }
            // value/norm lies in -1..1. Scaling by 0.8 leaves headroom below Short.MAX_VALUE.
            data.putShort((short) Math.round(value / norm * 0.8 * Short.MAX_VALUE));
        }
        // Flip so the buffer is read from the start, up to the last sample written.
        data.flip();
        return new SoundBuffer(data, FORMAT);
    }
}
