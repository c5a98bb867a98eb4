// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** The song a jukebox plays and how long it has played; a song stops once its length has passed. */
public class JukeboxSongPlayer {
    private final OnSongChanged onSongChanged;
    private final BlockPos blockPos;
    @Nullable
    private Holder<JukeboxSong> song;
    private long ticksSinceSongStarted;

    public JukeboxSongPlayer(OnSongChanged onSongChanged, BlockPos blockPos) {
        this.onSongChanged = onSongChanged;
        this.blockPos = blockPos;
    }

    public boolean isPlaying() {
        return song != null;
    }

    @Nullable
    public JukeboxSong getSong() {
        return song == null ? null : song.value();
    }

    public long getTicksSinceSongStarted() {
        return ticksSinceSongStarted;
    }

    public void play(LevelAccessor level, Holder<JukeboxSong> song) {
        this.song = song;
        this.ticksSinceSongStarted = 0;
        onSongChanged.notifyChange();
    }

    public void stop(LevelAccessor level, @Nullable BlockState state) {
        if (song != null) {
            song = null;
            ticksSinceSongStarted = 0;
            onSongChanged.notifyChange();
        }
    }

    public void tick(LevelAccessor level, @Nullable BlockState state) {
        if (song != null) {
            // Stops at the truncated length in ticks and sends no game events or particles,
            // whereas the game rounds the length up and stops 20 ticks later.
            if (ticksSinceSongStarted >= (long) (song.value().lengthInSeconds() * 20.0F)) {
                stop(level, state);
            } else {
                ticksSinceSongStarted++;
            }
        }
    }

    @FunctionalInterface
    public interface OnSongChanged {
        void notifyChange();
    }
}
