/*
 * Plays melodica tones that other players send over the network, with one MelodicaToneEngine per
 * source id. handleTone creates or updates a tone from each message and stops it when a message
 * marks it inactive. clientTick keeps each tone following its entity and drops any tone whose
 * updates stopped for more than eight ticks or whose entity left the level. Leaving the world
 * clears everything, and a sound engine reload abandons the engines instead of stopping them.
 */
package com.soldarel.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public final class RemoteMelodicaAudio {
    private static final int NETWORK_TIMEOUT_TICKS = 8;
    private static final Map<Integer, RemoteTone> TONES = new HashMap<>();

    private RemoteMelodicaAudio() {
    }

    public static void handleTone(int sourceId, int followEntityId, boolean active, int midiNote,
                                  boolean vibrato, boolean highVibratoPhase) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            clear(false);
            return;
        }
        // The local player's own tone is ignored here.
        if (sourceId == client.player.getId()) {
            return;
        }
        if (!active) {
            RemoteTone tone = TONES.remove(sourceId);
            if (tone != null) {
                tone.engine.stop();
            }
            return;
        }

        // Later messages from the same source reuse the existing engine and only overwrite its
        // settings.
        RemoteTone tone = TONES.computeIfAbsent(sourceId, ignored -> new RemoteTone(new MelodicaToneEngine(false)));
        tone.followEntityId = followEntityId;
        tone.midiNote = midiNote;
        tone.vibrato = vibrato;
        tone.highVibratoPhase = highVibratoPhase;
        // The game-time stamp lets clientTick time the tone out when messages stop arriving.
        tone.lastUpdateTick = client.level.getGameTime();
        updateTone(client, tone);
    }

    public static void clientTick() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            clear(false);
            return;
        }
        long gameTime = client.level.getGameTime();
        Iterator<RemoteTone> iterator = TONES.values().iterator();
        while (iterator.hasNext()) {
            RemoteTone tone = iterator.next();
            // For example, a tone last updated at tick 100 keeps playing through tick 108 and is
            // stopped at tick 109.
            if (gameTime - tone.lastUpdateTick > NETWORK_TIMEOUT_TICKS || client.level.getEntity(tone.followEntityId) == null) {
                tone.engine.stop();
                iterator.remove();
            } else {
                updateTone(client, tone);
            }
        }
    }

    public static void onSoundEngineReload() {
        clear(true);
    }

    private static void updateTone(Minecraft client, RemoteTone tone) {
        Entity entity = client.level.getEntity(tone.followEntityId);
        if (entity == null) {
            return;
        }
        // Both volume settings scale the tone: 0.5 for players times 0.8 for master gives 0.4.
        float volume = client.options.getSoundSourceVolume(SoundSource.PLAYERS)
            * client.options.getSoundSourceVolume(SoundSource.MASTER);
        tone.engine.updateSpatialTone(
            tone.midiNote,
            tone.vibrato,
            tone.highVibratoPhase,
            volume,
            entity.position().add(0.0D, entity.getBbHeight() * 0.75D, 0.0D)
        );
    }

    private static void clear(boolean soundEngineDestroyed) {
        for (RemoteTone tone : TONES.values()) {
            // When the sound engine was destroyed, each engine takes its abandon path instead of
            // stop.
            if (soundEngineDestroyed) {
                tone.engine.abandonAfterSoundReload();
            } else {
                tone.engine.stop();
            }
        }
        TONES.clear();
    }

    private static final class RemoteTone {
        private final MelodicaToneEngine engine;
        /**
         * This is the entity the sound follows; it is tracked separately from the source id.
         */
        private int followEntityId;
        private int midiNote;
        private boolean vibrato;
        private boolean highVibratoPhase;
        private long lastUpdateTick;

        private RemoteTone(MelodicaToneEngine engine) {
            this.engine = engine;
        }
    }
}
