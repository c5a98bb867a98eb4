/*
 * Records harmonica tones played near a jukebox that holds unrecorded record bread, and later
 * replays such a recording around a player. A recording session is keyed by dimension and jukebox
 * position. onHarmonicaTone feeds each tone into every session in the performer's dimension within
 * 16 blocks. After 600 ticks, tick writes the packed events onto the bread and ejects it.
 * startPlayback queues a session that tick steps through, sending tone packets to the eater and to
 * everyone tracking them. All state lives in static collections shared across levels, and clear
 * empties them.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.network.SoldarelNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/** Tracks active bread recordings and plays back recorded melody events through the melodica networking path. */
public final class RecordBreadManager {
    /**
     * Length of both a recording and a playback, in game ticks; at 20 ticks per second this is 30
     * seconds.
     */
    private static final int RECORDING_TICKS = 600;
    /**
     * Squared so it can be compared with distanceToSqr without a square root; it means 16 blocks
     * from the jukebox's block centre.
     */
    private static final double RECORDING_RADIUS_SQR = 16.0 * 16.0;
    /**
     * Caps the performers captured per recording and the tracks a playback allocates.
     */
    private static final int MAX_TRACKS = 8;
    /**
     * Counts down from -1,000,000, giving each playback track a distinct negative source id for
     * tone packets; getAndDecrement keeps ids unique across concurrent playbacks.
     */
    private static final AtomicInteger NEXT_PLAYBACK_SOURCE = new AtomicInteger(-1_000_000);
    /**
     * Holds at most one session per jukebox position; starting again at the same position replaces
     * the earlier session.
     */
    private static final Map<RecordingKey, RecordingSession> RECORDINGS = new HashMap<>();
    private static final List<PlaybackSession> PLAYBACKS = new ArrayList<>();

    private RecordBreadManager() {}

    public static void startRecording(ServerLevel level, BlockPos pos, JukeboxBlockEntity jukebox, ServerPlayer player, ItemStack stack) {
        // Does nothing unless the stack is record bread that holds no recording yet.
        if (stack.isEmpty() || !stack.is(Soldarel.RECORD_BREAD.get()) || RecordBreadItem.isRecorded(stack)) {
            return;
        }
        // Puts a single-count copy into the jukebox; the player's own stack is not changed here.
        jukebox.setTheItem(stack.copyWithCount(1));
        jukebox.setChanged();
        RECORDINGS.put(new RecordingKey(level.dimension(), pos.immutable()), new RecordingSession(level.getGameTime(), player.getUUID()));
        player.awardStat(Stats.PLAY_RECORD);
        level.playSound(null, pos, SoundEvents.BUNDLE_INSERT, SoundSource.BLOCKS, 1.0F, 1.0F);
        broadcastActionBar(level, pos, Component.translatable("message.soldarel.record_bread.started").withStyle(ChatFormatting.YELLOW));
    }

    public static void onHarmonicaTone(ServerPlayer performer, boolean active, int midiNote, boolean vibrato, boolean highVibratoPhase) {
        if (!(performer.level() instanceof ServerLevel level) || RECORDINGS.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        for (Map.Entry<RecordingKey, RecordingSession> entry : RECORDINGS.entrySet()) {
            RecordingKey key = entry.getKey();
            // Only sessions in the performer's dimension, with the performer inside the radius of
            // the jukebox centre, receive the tone; one performer can feed several nearby sessions
            // at once.
            if (!key.dimension().equals(level.dimension())
                    || performer.distanceToSqr(key.pos().getX() + 0.5, key.pos().getY() + 0.5, key.pos().getZ() + 0.5) > RECORDING_RADIUS_SQR) {
                continue;
            }
            // The tick counts from the session's start and is clamped to 0..600, so a tone that
            // arrives after the window but before tickRecordings finalizes the session is stored
            // at tick 600.
            entry.getValue().capture(performer.getUUID(), (int) Math.clamp(now - entry.getValue().startedAt, 0L, RECORDING_TICKS), active, midiNote, vibrato, highVibratoPhase);
        }
    }

    public static void startPlayback(ServerPlayer eater, int[] events, int trackCount) {
        // Tracks beyond eight get no source id, and their events are skipped during playback
        // because their index falls outside the state array.
        int safeTrackCount = Math.min(MAX_TRACKS, trackCount);
        int[] sources = new int[safeTrackCount];
        for (int index = 0; index < safeTrackCount; index++) {
            sources[index] = NEXT_PLAYBACK_SOURCE.getAndDecrement();
        }
        // events is cloned so later changes to the caller's array can't alter this playback.
        PLAYBACKS.add(new PlaybackSession(eater.getUUID(), eater.serverLevel().getGameTime(), events.clone(), sources));
        eater.displayClientMessage(Component.translatable("message.soldarel.record_bread.playback_started").withStyle(ChatFormatting.YELLOW), true);
    }

    public static void tick(MinecraftServer server) {
        tickRecordings(server);
        tickPlaybacks(server);
    }

    public static void clear() {
        RECORDINGS.clear();
        PLAYBACKS.clear();
    }

    private static void tickRecordings(MinecraftServer server) {
        var iterator = RECORDINGS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            ServerLevel level = server.getLevel(entry.getKey().dimension());
            // A session is dropped without saving when its dimension isn't loaded, the block is no
            // longer a jukebox, or the jukebox no longer holds unrecorded record bread, e.g. after
            // the bread is taken out early.
            if (level == null || !(level.getBlockEntity(entry.getKey().pos()) instanceof JukeboxBlockEntity jukebox)
                    || !jukebox.getTheItem().is(Soldarel.RECORD_BREAD.get()) || RecordBreadItem.isRecorded(jukebox.getTheItem())) {
                iterator.remove();
                continue;
            }
            RecordingSession session = entry.getValue();
            // Clamped at zero in case the level time is behind the start time.
            int elapsed = (int) Math.max(0, level.getGameTime() - session.startedAt);
            if (elapsed < RECORDING_TICKS) {
                // Updates the countdown once per second, at the middle of each second. seconds
                // rounds the remaining time up: elapsed 10 gives (590 + 19) / 20 = 30, and elapsed
                // 590 gives (10 + 19) / 20 = 1.
                if (elapsed > 0 && elapsed % 20 == 10) {
                    int seconds = Math.max(1, (RECORDING_TICKS - elapsed + 19) / 20);
                    var message = Component.translatable("message.soldarel.record_bread.recording", seconds).withStyle(ChatFormatting.YELLOW);
                    broadcastActionBar(level, entry.getKey().pos(), message);
                }
                continue;
            }
            // Once 600 ticks have passed, the packed events and track count are written onto a
            // fresh single copy, which replaces the jukebox item before it is popped out.
            ItemStack recorded = jukebox.getTheItem().copyWithCount(1);
            RecordBreadItem.setRecording(recorded, session.eventsArray(), session.trackCount());
            jukebox.setTheItem(recorded);
            jukebox.setChanged();
            level.playSound(null, entry.getKey().pos(), SoundEvents.BUNDLE_REMOVE_ONE, SoundSource.BLOCKS, 1.0F, 1.0F);
            broadcastActionBar(level, entry.getKey().pos(), Component.translatable("message.soldarel.record_bread.stopped").withStyle(ChatFormatting.YELLOW));
            // Eject the finished recording from the jukebox.
            jukebox.popOutTheItem();
            iterator.remove();
        }
    }

    private static void tickPlaybacks(MinecraftServer server) {
        var iterator = PLAYBACKS.iterator();
        while (iterator.hasNext()) {
            PlaybackSession playback = iterator.next();
            // Playback follows the eater by UUID and is cancelled if they are offline or dead; a
            // cancelled playback sends no stop packets here.
            ServerPlayer eater = server.getPlayerList().getPlayer(playback.eater);
            if (eater == null || !eater.isAlive()) {
                iterator.remove();
                continue;
            }
            int elapsed = (int) Math.max(0, eater.serverLevel().getGameTime() - playback.startedAt);
            // Events due by now are applied first, so broadcastActive resends the updated tones in
            // the same tick.
            playback.applyEventsThrough(elapsed, eater);
            playback.broadcastActive(eater);
            // Note particles appear every fourth tick, starting on tick 0.
            if (elapsed % 4 == 0) {
                playback.emitNoteParticle(eater);
            }
            // At 600 ticks every tone still active is silenced before the session is removed.
            if (elapsed >= RECORDING_TICKS) {
                playback.stopAll(eater);
                iterator.remove();
            }
        }
    }

    /**
     * Records compare by value, so a session is found again from its dimension and position.
     */
    private record RecordingKey(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * Sends to every player in the level within the recording radius of the jukebox centre.
     */
    private static void broadcastActionBar(ServerLevel level, BlockPos pos, Component message) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= RECORDING_RADIUS_SQR) {
                player.displayClientMessage(message, true);
            }
        }
    }

    /**
     * Collects tone changes for one jukebox. Performers become tracks 0 to 7 in the order of their
     * first active tone. events holds four ints per change: tick, track, MIDI note or -1 for
     * silence, and flags with bit 0 for vibrato and bit 1 for the high vibrato phase.
     */
    private static final class RecordingSession {
        private final long startedAt;
        private final UUID owner;
        private final Map<UUID, Integer> tracks = new LinkedHashMap<>();
        private final Map<Integer, ToneState> states = new HashMap<>();
        private final List<Integer> events = new ArrayList<>();

        private RecordingSession(long startedAt, UUID owner) {
            this.startedAt = startedAt;
            this.owner = owner;
        }

        private void capture(UUID performer, int tick, boolean active, int midiNote, boolean vibrato, boolean highPhase) {
            Integer track = tracks.get(performer);
            // A performer who isn't yet a track is ignored while silent or once eight tracks
            // exist, so a stop without a prior start records nothing.
            if (track == null) {
                if (!active || tracks.size() >= MAX_TRACKS) {
                    return;
                }
                track = tracks.size();
                tracks.put(performer, track);
            }
            ToneState next = active ? new ToneState(true, midiNote, vibrato, highPhase) : ToneState.SILENT;
            // Repeats of the track's current state are dropped so only changes are stored; tracks
            // start as SILENT, so a new track's first active tone is always stored.
            if (next.equals(states.getOrDefault(track, ToneState.SILENT))) {
                return;
            }
            states.put(track, next);
            events.add(tick);
            events.add(track);
            events.add(active ? midiNote : -1);
            events.add((vibrato ? 1 : 0) | (highPhase ? 2 : 0));
        }

        private int trackCount() {
            return tracks.size();
        }

        private int[] eventsArray() {
            int[] result = new int[events.size()];
            for (int index = 0; index < events.size(); index++) {
                result[index] = events.get(index);
            }
            return result;
        }
    }

    /**
     * Replays one packed event array for one player. cursor points at the next unread event,
     * states holds the current tone per track, and sources maps each track index to its packet
     * source id.
     */
    private static final class PlaybackSession {
        private final UUID eater;
        private final long startedAt;
        private final int[] events;
        private final int[] sources;
        private final ToneState[] states;
        private int cursor;

        private PlaybackSession(UUID eater, long startedAt, int[] events, int[] sources) {
            this.eater = eater;
            this.startedAt = startedAt;
            this.events = events;
            this.sources = sources;
            this.states = new ToneState[sources.length];
            Arrays.fill(states, ToneState.SILENT);
        }

        private void applyEventsThrough(int elapsed, ServerPlayer player) {
            // Consumes every complete four-int event whose tick is at or before elapsed; a
            // trailing partial event is never read.
            while (cursor + 3 < events.length && events[cursor] <= elapsed) {
                int track = events[cursor + 1], midi = events[cursor + 2], flags = events[cursor + 3];
                cursor += 4;
                if (track < 0 || track >= states.length) {
                    continue;
                }
                ToneState next = midi < 0 ? ToneState.SILENT : new ToneState(true, midi, (flags & 1) != 0, (flags & 2) != 0);
                states[track] = next;
                // A stop is sent once, right away, since broadcastActive only resends active
                // tones; a start goes out through broadcastActive in the same tick.
                if (!next.active) {
                    sendTone(player, track, next);
                }
            }
        }

        /**
         * Active tones are resent on every tick while they last.
         */
        private void broadcastActive(ServerPlayer player) {
            for (int track = 0; track < states.length; track++) {
                if (states[track].active) {
                    sendTone(player, track, states[track]);
                }
            }
        }

        private void stopAll(ServerPlayer player) {
            for (int track = 0; track < states.length; track++) {
                if (states[track].active) {
                    sendTone(player, track, ToneState.SILENT);
                }
            }
        }

        /**
         * Emits one particle above the player's head, for the first active track only. The value
         * passed as the x argument cycles every 24 semitones: MIDI 60 gives floorMod(12, 24) / 24
         * = 0.5, and MIDI 40 gives floorMod(-8, 24) / 24 ≈ 0.67.
         */
        private void emitNoteParticle(ServerPlayer player) {
            for (ToneState state : states) {
                if (state.active) {
                    float noteHue = Math.floorMod(state.midiNote - 48, 24) / 24.0F;
                    player.serverLevel().sendParticles(ParticleTypes.NOTE,
                            player.getX(), player.getY() + player.getBbHeight() + 0.3, player.getZ(),
                            1, noteHue, 0.0, 0.0, 1.0);
                    return;
                }
            }
        }

        private void sendTone(ServerPlayer player, int track, ToneState state) {
            // Goes to the player and to everyone tracking them, with the track's negative source
            // id and the player's entity id.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SoldarelNetwork.ClientboundMelodicaTonePayload(
                    sources[track], player.getId(), state.active, state.midiNote, state.vibrato, state.highPhase));
        }
    }

    /**
     * Tone snapshot compared by value; SILENT is the starting and stopped state for every track.
     */
    private record ToneState(boolean active, int midiNote, boolean vibrato, boolean highPhase) {
        private static final ToneState SILENT = new ToneState(false, 0, false, false);
    }
}
