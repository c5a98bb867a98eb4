/*
 * Gives each outlaw allay a music routine: it watches nearby playing jukebox blocks, learns a song
 * as a favourite after hearing it without interruption long enough, pops out discs it dislikes,
 * and fetches a liked disc from dropped items or containers to play in an idle jukebox. Per-allay
 * State lives in a weak map keyed by the entity. It is built lazily from persistent data and
 * written back under a detached key when the allay leaves a server level or the server stops. tick
 * runs observe, then any pending jukebox job, then disc fetching, then listening, and reports
 * whether music used the tick; beforeTick and the damage handlers run around it on the event bus.
 * Inserting a disc can start a duel with a nearby allay whose favourites exclude the song; the
 * duel is tracked by partner UUIDs in both states and ends on timeout, distance, low health or
 * damage from any other living source.
 */
package com.soldarel.content.outlawallay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.items.IItemHandler;

@EventBusSubscriber(modid = "soldarel")
public final class OutlawAllayMusic {
    /**
     * Key under which save writes the encoded state into the entity's own tag.
     */
    private static final String SAVE_KEY = "OutlawMusic";
    /**
     * Persistent-data key holding the encoded state while no State object is live; state and load
     * read it and then remove it.
     */
    private static final String DETACHED_KEY = "soldarel:outlaw_music_detached";
    /**
     * listenedTicks must exceed this value, so a song becomes a favourite on the 1201st
     * uninterrupted observed tick.
     */
    public static final int LEARN_TICKS = 1_200;
    /**
     * Ticks after a duel starts or ends before either allay can start another; saved and restored
     * as remaining ticks clamped to 0..600.
     */
    public static final int CONFLICT_COOLDOWN = 600;
    /**
     * Squared 32-block radius shared by the jukebox, container, item, listener and partner
     * distance checks.
     */
    private static final double RANGE_SQR = 32D * 32D;
    /**
     * Weak keys let an unreferenced allay's state go without explicit removal; the values hold
     * block entities, chunks and iterators, which detach and load drop through
     * clearWorldReferences.
     */
    private static final Map<OutlawAllay, State> STATES = new WeakHashMap<>();
    /**
     * Set only while safeEject is inside popOutTheItem, so that observeEjection can tie the
     * spawned item entity to that ejection on the same thread.
     */
    private static final ThreadLocal<Ejection> EJECTION = new ThreadLocal<>();

    private OutlawAllayMusic() {
    }

    private static final class State {
        /**
         * Learned song ids; insertion order is kept and written to NBT in that order.
         */
        final Set<ResourceLocation> favorites = new LinkedHashSet<>();
        /**
         * Positions found by scan within 32 blocks, each set capped at 128 entries by evicting the
         * oldest insertion.
         */
        final Set<BlockPos> jukeboxes = new LinkedHashSet<>();
        final Set<BlockPos> containers = new LinkedHashSet<>();
        /**
         * The disc being carried to a jukebox; displayed is true only while this exact stack
         * object sits in the offhand slot.
         */
        ItemStack work = ItemStack.EMPTY;
        boolean displayed;
        /**
         * Game time the disc was taken or loaded; tick drops the disc once more than 200 ticks
         * have passed without it being placed.
         */
        long workSince;
        /**
         * Both start at Long.MIN_VALUE, so the first call in any game tick is never taken for a
         * repeat call.
         */
        long lastObserve = Long.MIN_VALUE;
        long lastAction = Long.MIN_VALUE;
        /**
         * Result of the first tick call this game tick, returned unchanged by later calls in the
         * same tick.
         */
        boolean consumed;
        /**
         * Resumable scan cursor: the position whose chunk centres the 5x5 area, the index of the
         * next chunk to open, and the chunk and iterator currently being read.
         */
        BlockPos scanCentre;
        int chunkCursor;
        LevelChunk scanningChunk;
        Iterator<BlockEntity> scanning;
        /**
         * The jukebox being heard, plus a snapshot of its song, disc and playback tick from the
         * last observe, used to check that the next tick continues the same playback.
         */
        JukeboxBlockEntity listening;
        ResourceLocation listeningSong;
        ItemStack listeningDisc = ItemStack.EMPTY;
        long lastProgress;
        long listenedTicks;
        /**
         * Target jukebox, whether the job is an ejection (true) or an insertion (false), and when
         * it started; a job expires after 200 ticks.
         */
        BlockPos job;
        boolean ejectJob;
        long jobSince;
        /**
         * Earliest game time tick may look for a new job; set 20 ticks ahead whenever a job ends.
         */
        long retryAfter;
        /**
         * Where a liked disc was found and when; a source is chased for at most 200 ticks, and
         * findDisc runs no sooner than nextSearch, which is pushed 20 ticks ahead on each search.
         */
        OutlawAllaySupplies.Source source;
        long sourceSince;
        long nextSearch;
        /**
         * Current duel partner; endedPartner and endedAt keep the last partner so musicConflict
         * still matches it during the tick the duel ended.
         */
        UUID partner;
        UUID endedPartner;
        /**
         * Start time of the current duel, and the game time before which no new duel may begin.
         */
        long conflictSince;
        long cooldownUntil;
        /**
         * Starts at Long.MIN_VALUE, so no ended partner matches before any duel has ended.
         */
        long endedAt = Long.MIN_VALUE;
    }

    /**
     * Builds a State from the detached copy on first access and removes that copy, so it is
     * decoded only once; a missing key gives an empty compound and so a fresh State with no
     * favourites and no disc.
     */
    private static State state(OutlawAllay allay) {
        State s = STATES.get(allay);
        if (s == null) {
            s = decode(allay,
                    allay.getPersistentData().getCompound(DETACHED_KEY));
            allay.getPersistentData().remove(DETACHED_KEY);
            STATES.put(allay, s);
        }
        return s;
    }

    /**
     * Empty stacks, stacks without the jukebox-playable component, and songs whose holder has no
     * registry key all give an empty result.
     */
    public static Optional<ResourceLocation> songId(OutlawAllay allay, ItemStack stack) {
        if (stack.isEmpty() || !stack.has(DataComponents.JUKEBOX_PLAYABLE))
            return Optional.empty();
        return JukeboxSong.fromStack(allay.registryAccess(), stack)
                .flatMap(Holder::unwrapKey)
                .map(ResourceKey::location);
    }

    /**
     * An immutable copy, so callers cannot change the learned favourites.
     */
    public static Set<ResourceLocation> favorites(OutlawAllay allay) {
        return Set.copyOf(state(allay).favorites);
    }

    /**
     * Reconciles first, so a disc that was replaced in the offhand is forgotten and an empty stack
     * is returned.
     */
    public static ItemStack workDisc(OutlawAllay allay) {
        State s = state(allay);
        reconcileDisplay(allay, s);
        return s.work.copy();
    }

    /**
     * Runs at most once per game tick and returns true when music claimed the allay's behaviour.
     * Priority order: pending job, new ejection job, new insertion job, carried disc, fetching a
     * disc, then listening.
     */
    public static boolean tick(OutlawAllay allay) {
        if (!(allay.level() instanceof ServerLevel level) || !allay.isAlive() || allay.isNoAi())
            return false;

        State s = state(allay);
        observe(allay);
        long now = level.getGameTime();
        // A second call in the same game tick returns the earlier result without doing any work
        // again.
        if (s.lastAction == now)
            return s.consumed;
        s.lastAction = now;
        s.consumed = false;

        // The shown disc is taken out of the offhand before any decision; show puts it back on the
        // paths that keep carrying it.
        suspend(allay);
        // Any current target skips all music work and leaves consumed false.
        if (allay.getTarget() != null)
            return false;

        if (!EventHooks.canEntityGrief(level, allay)) {
            // Without mob griefing the allay only listens; jukebox changes are skipped.
            s.job = null;
            s.source = null;
            return s.consumed = listen(allay, s);
        }

        // A job stays valid only while the jukebox is loaded, within 32 blocks and at most 200
        // ticks old, and while its purpose still holds: for ejection the box still plays a
        // disliked song; for insertion a disc is still carried and the box is idle.
        if (s.job != null) {
            JukeboxBlockEntity box = jukebox(level, s.job);
            boolean valid = box != null && inRange(allay, s.job)
                    && now - s.jobSince <= 200L
                    && (s.ejectJob
                    ? disliked(allay, s, box)
                    : !s.work.isEmpty() && !box.getSongPlayer().isPlaying());
            if (valid) {
                // Aims 0.6 above the block centre; 6.25 is 2.5 squared, so the allay acts once it
                // is within 2.5 blocks of that point.
                Vec3 target = Vec3.atCenterOf(s.job).add(0, 0.6D, 0);
                if (allay.position().distanceToSqr(target) > 6.25D) {
                    move(allay, s, target);
                    s.consumed = true;
                    return true;
                }
                allay.getNavigation().stop();
                // Changes the jukebox only if every chunk within 2 blocks of it is loaded and
                // griefing is still allowed.
                if (resident(level, s.job, 2) && EventHooks.canEntityGrief(level, allay)) {
                    boolean eject = s.ejectJob;
                    // Cleared before acting, so a failed ejection or insertion is not retried as
                    // the same job.
                    s.job = null;
                    if (eject) {
                        safeEject(level, box);
                    } else if ((box.getTheItem().isEmpty() || safeEject(level, box))
                            && box.getTheItem().isEmpty() && liked(allay, s, s.work)) {
                        ResourceLocation song = songId(allay, s.work).orElseThrow();
                        ItemStack disc = s.work;
                        s.work = ItemStack.EMPTY;
                        box.setTheItem(disc);
                        box.setChanged();
                        allay.setJukeboxPlaying(box.getBlockPos(), true);
                        challengeListeners(allay, song);
                    }
                    s.retryAfter = now + 20L;
                    s.consumed = true;
                    return true;
                }
                // Chunks around the box are not loaded: the job is abandoned and retried no sooner
                // than 20 ticks later.
                s.job = null;
                s.retryAfter = now + 20L;
                return false;
            }
            // Job no longer valid; it is dropped and the tick falls through to the other steps.
            s.job = null;
            s.retryAfter = now + 20L;
        }

        // Ejection jobs come first; an insertion job is sought only while a disc is carried.
        if (now >= s.retryAfter) {
            JukeboxBlockEntity bad = nearestBox(allay, s, true);
            if (bad != null)
                return s.consumed = job(allay, s, bad, true);
            if (!s.work.isEmpty()) {
                JukeboxBlockEntity empty = nearestBox(allay, s, false);
                if (empty != null)
                    return s.consumed = job(allay, s, empty, false);
            }
        }

        if (!s.work.isEmpty()) {
            // Example: a disc taken at game time 1000 is dropped on tick 1201 if no idle jukebox
            // has been claimed by then.
            if (now - s.workSince > 200L) {
                // Carried too long without a free jukebox: drop the disc.
                dropCleanup(allay);
                return s.consumed = listen(allay, s);
            }
            show(allay, s);
            s.consumed = true;
            return true;
        }

        // Fetching needs at least one favourite and an idle jukebox in range; otherwise any chase
        // target is forgotten.
        if (!s.favorites.isEmpty() && nearestBox(allay, s, false) != null) {
            if (s.source != null) {
                Vec3 pos = s.source.position(level);
                // The source is abandoned if it vanished, is beyond 32 blocks, or has been chased
                // for more than 200 ticks.
                if (pos == null || allay.position().distanceToSqr(pos) > RANGE_SQR
                        || now - s.sourceSince > 200L) {
                    s.source = null;
                } else if (allay.position().distanceToSqr(pos) <= 6.25D) {
                    // Within 2.5 blocks the source is asked for a stack that passes liked; the
                    // tick counts as used only if something came back.
                    s.work = OutlawAllaySupplies.take(allay, s.source,
                            stack -> liked(allay, s, stack), 1);
                    s.workSince = now;
                    s.source = null;
                    show(allay, s);
                    return s.consumed = !s.work.isEmpty();
                } else {
                    move(allay, s, pos);
                    s.consumed = true;
                    return true;
                }
            }
            // A found source uses the tick, and flying toward it starts on the next tick through
            // the branch above.
            if (now >= s.nextSearch) {
                s.nextSearch = now + 20L;
                s.source = findDisc(allay, s);
                s.sourceSince = now;
                if (s.source != null) {
                    s.consumed = true;
                    return true;
                }
            }
        } else {
            s.source = null;
        }

        return s.consumed = listen(allay, s);
    }

    /**
     * Non-disc stacks and discs whose song is not a favourite are both unliked.
     */
    private static boolean liked(OutlawAllay allay, State s, ItemStack stack) {
        return songId(allay, stack).map(s.favorites::contains).orElse(false);
    }

    /**
     * An allay with no favourites dislikes nothing, and an idle box is never disliked.
     */
    private static boolean disliked(
            OutlawAllay allay, State s, JukeboxBlockEntity box) {
        return !s.favorites.isEmpty() && playingSong(allay, box)
                .map(song -> !s.favorites.contains(song)).orElse(false);
    }

    /**
     * Gives the song only while the player runs and the inserted disc's song is the very object
     * being played, so a disc swapped mid-song yields empty.
     */
    private static Optional<ResourceLocation> playingSong(
            OutlawAllay allay, JukeboxBlockEntity box) {
        if (!box.getSongPlayer().isPlaying())
            return Optional.empty();
        return JukeboxSong.fromStack(allay.registryAccess(), box.getTheItem())
                .filter(holder -> holder.value() == box.getSongPlayer().getSong())
                .flatMap(Holder::unwrapKey)
                .map(ResourceKey::location);
    }

    /**
     * Scans part of the surroundings, keeps or picks the nearest playing jukebox, and counts
     * uninterrupted listening; both beforeTick and tick call it, and the lastObserve check makes
     * the second call in a tick return at once.
     */
    public static void observe(OutlawAllay allay) {
        if (!(allay.level() instanceof ServerLevel level))
            return;
        State s = state(allay);
        long now = level.getGameTime();
        if (s.lastObserve == now)
            return;
        // On the first call lastObserve is Long.MIN_VALUE, so elapsed cannot be 1 and the count
        // starts from zero.
        long elapsed = now - s.lastObserve;
        s.lastObserve = now;
        if (!allay.isAlive() || allay.isNoAi()) {
            resetListening(allay, s);
            return;
        }

        scan(allay, s);
        JukeboxBlockEntity current = s.listening;
        // The held box is let go if it is out of range, if the lookup no longer returns the same
        // object (unloaded or replaced), or if it stopped playing its disc's song.
        if (current != null && (!inRange(allay, current.getBlockPos()) || jukebox(level, current.getBlockPos()) != current
                || playingSong(allay, current).isEmpty())) {
            resetListening(allay, s);
            current = null;
        }
        // A new box is picked as the nearest cached jukebox in range that is playing.
        if (current == null) {
            current = s.jukeboxes.stream()
                    .map(pos -> jukebox(level, pos))
                    .filter(box -> box != null && inRange(allay, box.getBlockPos())
                            && playingSong(allay, box).isPresent())
                    .min(Comparator.comparingDouble(box ->
                            box.getBlockPos().distToCenterSqr(allay.position())))
                    .orElse(null);
        }
        if (current == null) {
            resetListening(allay, s);
            return;
        }

        // orElseThrow cannot fail: both paths above kept only a box with a playing song.
        ResourceLocation song = playingSong(allay, current).orElseThrow();
        long progress = current.getSongPlayer().getTicksSinceSongStarted();
        // The count grows only when this tick continues the last one exactly: same box and song,
        // observe ran on the previous tick, the song advanced by one tick, and the disc is
        // unchanged. Example: a skipped tick makes elapsed 2 and resets the count to 0.
        if (s.listening == current && song.equals(s.listeningSong)
                && elapsed == 1L && progress - s.lastProgress == 1L
                && ItemStack.matches(s.listeningDisc, current.getTheItem())) {
            s.listenedTicks++;
        } else {
            s.listenedTicks = 0L;
        }
        // Switching boxes clears the playing flag on the old one first.
        if (s.listening != current && s.listening != null)
            allay.setJukeboxPlaying(s.listening.getBlockPos(), false);
        s.listening = current;
        s.listeningSong = song;
        // A copy is kept so that ItemStack.matches on the next tick detects a swapped or changed
        // disc.
        s.listeningDisc = current.getTheItem().copy();
        s.lastProgress = progress;

        // Example: after 1201 matching ticks listenedTicks is 1201 > 1200 and the song is added;
        // later ticks re-add it with no effect.
        if (s.listenedTicks > LEARN_TICKS)
            s.favorites.add(song);
        // The box stays selected while the allay has a target or headPullTicks is non-zero, but
        // its playing flag is cleared.
        if (allay.getTarget() == null && allay.headPullTicks() == 0)
            allay.setJukeboxPlaying(current.getBlockPos(), true);
        else
            allay.setJukeboxPlaying(current.getBlockPos(), false);
    }

    /**
     * Also turns dancing off and zeroes the listening count, so learning restarts from nothing.
     */
    private static void resetListening(OutlawAllay allay, State s) {
        if (s.listening != null)
            allay.setJukeboxPlaying(s.listening.getBlockPos(), false);
        allay.setDancing(false);
        s.listening = null;
        s.listeningSong = null;
        s.listeningDisc = ItemStack.EMPTY;
        s.listenedTicks = 0L;
        s.lastProgress = 0L;
    }

    /**
     * Claims the tick only when a box is selected and the allay is dancing.
     */
    private static boolean listen(OutlawAllay allay, State s) {
        // While dancing to a jukebox, stay in place.
        if (s.listening != null && allay.isDancing()) {
            allay.getNavigation().stop();
            return true;
        }
        return false;
    }

    /**
     * Clears the playing flag on the heard box before flying at speed 1.25, then shows the carried
     * disc again.
     */
    private static void move(OutlawAllay allay, State s, Vec3 target) {
        if (s.listening != null)
            allay.setJukeboxPlaying(s.listening.getBlockPos(), false);
        allay.fly(target, 1.25D);
        show(allay, s);
    }

    /**
     * Replaces any chase target with the jukebox job and starts flying to it; it returns true in
     * every case, so callers count the tick as used.
     */
    private static boolean job(OutlawAllay allay, State s,
            JukeboxBlockEntity box, boolean eject) {
        s.source = null;
        s.job = box.getBlockPos().immutable();
        s.ejectJob = eject;
        s.jobSince = allay.level().getGameTime();
        move(allay, s, Vec3.atCenterOf(s.job).add(0, 0.6D, 0));
        return true;
    }

    /**
     * Picks the closest loaded jukebox from the cache within 32 blocks that plays a disliked song
     * (bad) or is idle (not bad); null when none fits.
     */
    @Nullable
    private static JukeboxBlockEntity nearestBox(OutlawAllay allay,
            State s, boolean bad) {
        ServerLevel level = (ServerLevel) allay.level();
        return s.jukeboxes.stream()
                .map(pos -> jukebox(level, pos))
                .filter(box -> box != null && inRange(allay, box.getBlockPos())
                        && (bad
                        ? disliked(allay, s, box)
                        : !box.getSongPlayer().isPlaying()))
                .min(Comparator.comparingDouble(box ->
                        box.getBlockPos().distToCenterSqr(allay.position())))
                .orElse(null);
    }

    /**
     * Distance is measured from the block centre to the allay's position.
     */
    private static boolean inRange(OutlawAllay allay, BlockPos pos) {
        return pos.distToCenterSqr(allay.position()) <= RANGE_SQR;
    }

    /**
     * Looks only in already loaded chunks and gives null for a missing chunk, a non-jukebox or a
     * removed block entity.
     */
    @Nullable
    private static JukeboxBlockEntity jukebox(ServerLevel level, BlockPos pos) {
        // >> 4 turns block coordinates into chunk coordinates and floors negatives, e.g. x = -1
        // gives chunk -1.
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null)
            return null;
        BlockEntity be = chunk.getBlockEntities().get(pos);
        return be instanceof JukeboxBlockEntity box && !box.isRemoved()
                ? box : null;
    }

    /**
     * True only if every chunk touched by the square of side 2*margin+1 around pos is loaded; e.g.
     * x = 15 with margin 2 spans x 13..17, chunks 0 and 1.
     */
    private static boolean resident(ServerLevel level, BlockPos pos, int margin) {
        for (int x = (pos.getX() - margin) >> 4;
             x <= (pos.getX() + margin) >> 4; x++) {
            for (int z = (pos.getZ() - margin) >> 4;
                 z <= (pos.getZ() + margin) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null)
                    return false;
            }
        }
        return true;
    }

    /**
     * Fills the jukebox and container caches bit by bit from the 5x5 chunks around the allay's
     * chunk.
     */
    private static void scan(OutlawAllay allay, State s) {
        ServerLevel level = (ServerLevel) allay.level();
        BlockPos centre = allay.blockPosition();
        // Entering another chunk restarts the scan around it and empties both caches, so cached
        // positions come only from the current area.
        if (s.scanCentre == null || s.scanCentre.getX() >> 4 != centre.getX() >> 4
                || s.scanCentre.getZ() >> 4 != centre.getZ() >> 4) {
            s.scanCentre = centre;
            s.chunkCursor = 0;
            s.scanning = null;
            s.scanningChunk = null;
            s.jukeboxes.clear();
            s.containers.clear();
        }
        // If the chunk being read was unloaded or replaced, its iterator is dropped and the scan
        // moves on to the next chunk.
        if (s.scanningChunk != null && level.getChunkSource().getChunkNow(
                s.scanningChunk.getPos().x, s.scanningChunk.getPos().z)
                != s.scanningChunk)
            s.scanning = null;
        int chunks = 0;
        int entries = 0;
        try {
            // Bounded work per call: at most two chunks of the surrounding 5x5
            // and 64 block entities, continuing where the last call stopped.
            while (entries < 64) {
                if (s.scanning == null || !s.scanning.hasNext()) {
                    s.scanning = null;
                    s.scanningChunk = null;
                    // Opening a third chunk in one call breaks the loop, so at most two chunks are
                    // opened per call; missing and empty chunks count too.
                    if (chunks++ >= 2) break;
                    // The cursor cycles 0..24; i maps to offset (i % 5 - 2, i / 5 - 2), e.g. i = 7
                    // is dx 0, dz -1.
                    int i = s.chunkCursor++ % 25;
                    LevelChunk chunk = level.getChunkSource().getChunkNow(
                            (centre.getX() >> 4) + i % 5 - 2,
                            (centre.getZ() >> 4) + i / 5 - 2);
                    if (chunk == null) continue;
                    s.scanningChunk = chunk;
                    s.scanning = chunk.getBlockEntities().values().iterator();
                    if (!s.scanning.hasNext()) continue;
                }
                BlockEntity be = s.scanning.next();
                entries++;
                BlockPos pos = be.getBlockPos();
                // Out-of-range entries still use up the 64-entry budget but are not cached.
                if (be.isRemoved() || !inRange(allay, pos))
                    continue;
                // Every other in-range block entity is cached as a container whether or not it
                // holds items; findDisc later skips those without an item handler.
                Set<BlockPos> cache = be instanceof JukeboxBlockEntity
                        ? s.jukeboxes : s.containers;
                cache.add(pos.immutable());
                // LinkedHashSet iterates in insertion order, so the oldest position is evicted
                // once 128 is passed.
                if (cache.size() > 128)
                    cache.remove(cache.iterator().next());
            }
        } catch (ConcurrentModificationException ignored) {
            // The chunk's block entities changed during iteration; drop this pass.
            s.scanning = null;
            s.scanningChunk = null;
        }
    }

    /**
     * Returns a source for the nearest liked disc item, or else for a cached container holding
     * one; null when neither is found.
     */
    @Nullable
    private static OutlawAllaySupplies.Source findDisc(
            OutlawAllay allay, State s) {
        ServerLevel level = (ServerLevel) allay.level();
        // Items marked with a return-until time by safeEject or dropCleanup are skipped for 100
        // ticks after marking.
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class,
                allay.getBoundingBox().inflate(32D), entity -> entity.isAlive()
                        && allay.distanceToSqr(entity) <= RANGE_SQR
                        && entity.getPersistentData().getLong(
                        "soldarel:outlaw_return_until")
                        <= level.getGameTime());
        // Nearest first; at most 128 items are checked.
        items.sort(Comparator.comparingDouble(allay::distanceToSqr));
        // Dropped items are checked before cached containers.
        for (int i = 0; i < Math.min(128, items.size()); i++)
            if (liked(allay, s, items.get(i).getItem()))
                return new OutlawAllaySupplies.Source(items.get(i).getUUID(),
                        null, null);
        // A slot counts only if both its contents and a simulated extraction are liked.
        ArrayList<BlockPos> candidates = new ArrayList<>(s.containers);
        // Each checked position is removed and re-added at the end, rotating the cache so the next
        // search begins with unchecked ones; out-of-range or unloaded positions stay removed. At
        // most 32 positions are checked per search.
        for (int n = 0; n < Math.min(32, candidates.size()); n++) {
            BlockPos pos = candidates.get(n);
            s.containers.remove(pos);
            if (!inRange(allay, pos) || !resident(level, pos, 1))
                continue;
            s.containers.add(pos);
            // Asks for the block's item handler with a null side.
            IItemHandler handler = level.getCapability(
                    Capabilities.ItemHandler.BLOCK, pos, null);
            if (handler == null) continue;
            for (int slot = 0; slot < Math.min(128, handler.getSlots()); slot++) {
                // extractItem with simulate set to true leaves the container unchanged.
                if (liked(allay, s, handler.getStackInSlot(slot))
                        && liked(allay, s, handler.extractItem(slot, 1, true)))
                    return new OutlawAllaySupplies.Source(null, pos, null);
            }
        }
        return null;
    }

    // Records the item entity spawned while a jukebox pops out its disc.
    private static final class Ejection {
        final ServerLevel level;
        final JukeboxBlockEntity box;
        /**
         * Copied before popping, so the drop can be matched and the disc restored if it never
         * appears.
         */
        final ItemStack original;
        /**
         * Set by observeEjection when the matching item entity joins the level.
         */
        ItemEntity drop;

        Ejection(ServerLevel level, JukeboxBlockEntity box) {
            this.level = level;
            this.box = box;
            original = box.getTheItem().copy();
        }
    }

    /**
     * Returns true when the box ends up empty, with the disc, if there was one, living in the
     * world as an item; an already empty box returns true at once.
     */
    private static boolean safeEject(ServerLevel level, JukeboxBlockEntity box) {
        if (box.getTheItem().isEmpty())
            return true;
        Ejection e = new Ejection(level, box);
        // The outer ejection is restored afterwards, so nested ejections on one thread do not lose
        // each other.
        Ejection previous = EJECTION.get();
        EJECTION.set(e);
        try {
            box.popOutTheItem();
        } finally {
            if (previous == null) EJECTION.remove(); else EJECTION.set(previous);
        }
        // The drop counts as real only if it was added to the level or the level lookup by UUID
        // returns that same object.
        if (e.drop == null
                || (!e.drop.isAddedToLevel() && level.getEntity(e.drop.getUUID()) != e.drop)) {
            // The disc never reached the world: put it back into the jukebox.
            if (box.getTheItem().isEmpty()) {
                box.setTheItem(e.original);
                box.getSongPlayer().stop(level, box.getBlockState());
                box.setChanged();
            }
            return false;
        }
        // Marks the drop so findDisc ignores it for 100 ticks.
        e.drop.getPersistentData().putLong(
                "soldarel:outlaw_return_until", level.getGameTime() + 100L);
        // The box may have been refilled during the pop; only an empty box counts as success.
        return box.getTheItem().isEmpty();
    }

    // Runs last and also sees cancelled joins, so the ejected disc entity is
    // captured whatever other handlers decide.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void observeEjection(EntityJoinLevelEvent event) {
        // Only the first matching item per ejection is taken, only in the ejection's level, and
        // never one loaded from disk.
        Ejection e = EJECTION.get();
        if (e == null || e.drop != null || event.getLevel() != e.level
                || event.loadedFromDisk()
                || !(event.getEntity() instanceof ItemEntity item))
            return;
        // The item must appear within 3 blocks of the jukebox centre and match the saved disc
        // exactly.
        if (e.box.getBlockPos().distToCenterSqr(item.position()) < 3D * 3D
                && ItemStack.matches(e.original, item.getItem()))
            e.drop = item;
    }

    /**
     * != compares object identity, so even an equal copy put into the offhand counts as a
     * replacement.
     */
    private static void reconcileDisplay(OutlawAllay allay, State s) {
        // If something else replaced the displayed offhand stack, forget the
        // work disc rather than restoring it or swapping the other item out.
        if (s.displayed && allay.getOffhandItem() != s.work) {
            s.displayed = false;
            s.work = ItemStack.EMPTY;
        }
    }

    /**
     * Places the work stack object itself into the offhand, and only when the offhand is empty;
     * reconcileDisplay checks that identity later.
     */
    private static void show(OutlawAllay allay, State s) {
        reconcileDisplay(allay, s);
        if (!s.displayed && !s.work.isEmpty() && allay.getOffhandItem().isEmpty()) {
            allay.setItemSlot(EquipmentSlot.OFFHAND, s.work);
            s.displayed = true;
        }
    }

    // Takes the displayed work disc back out of the offhand slot.
    public static void suspend(OutlawAllay allay) {
        // Does nothing for an allay with no live state, so it never decodes detached data.
        State s = STATES.get(allay);
        if (s == null)
            return;
        reconcileDisplay(allay, s);
        // Only the offhand is cleared; the disc stays in work.
        if (s.displayed) {
            allay.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            s.displayed = false;
        }
    }

    /**
     * Writes the live state, or copies the detached compound when there is none, then removes the
     * detached key from the NeoForgeData copy in the tag so the same data is not stored twice.
     */
    public static void save(OutlawAllay allay, CompoundTag tag) {
        State s = STATES.get(allay);
        CompoundTag data;
        if (s == null) {
            data = allay.getPersistentData()
                    .getCompound(DETACHED_KEY).copy();
        } else {
            reconcileDisplay(allay, s);
            data = encode(allay, s);
        }
        tag.put(SAVE_KEY, data);
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND))
            tag.getCompound("NeoForgeData").remove(DETACHED_KEY);
        // The displayed disc is already saved as the work disc; blank the
        // offhand entry so it is not saved twice.
        if (s != null && s.displayed && tag.contains("HandItems", Tag.TAG_LIST)) {
            ListTag hands = tag.getList("HandItems", Tag.TAG_COMPOUND);
            // Index 1 of HandItems is the offhand slot in a mob's saved data.
            if (hands.size() > 1) hands.set(1, new CompoundTag());
        }
    }

    /**
     * Example of the cooldown: cooldownUntil 1500 at game time 1000 saves 500; a cooldown already
     * past saves 0.
     */
    private static CompoundTag encode(OutlawAllay allay, State s) {
        CompoundTag data = new CompoundTag();
        ListTag favorites = new ListTag();
        for (ResourceLocation song : s.favorites)
            favorites.add(StringTag.valueOf(song.toString()));
        data.put("Favorites", favorites);
        if (!s.work.isEmpty())
            data.put("WorkDisc", s.work.save(allay.registryAccess()));
        data.putLong("ConflictCooldown", Math.max(0L,
                Math.min(CONFLICT_COOLDOWN,
                        s.cooldownUntil - allay.level().getGameTime())));
        return data;
    }

    /**
     * Replaces any live state: old world references are dropped, the saved compound is preferred
     * over the detached one, the detached key is removed, and dancing is turned off.
     */
    public static void load(OutlawAllay allay, CompoundTag tag) {
        State old = STATES.remove(allay);
        if (old != null)
            clearWorldReferences(old);
        CompoundTag data = tag.contains(SAVE_KEY, Tag.TAG_COMPOUND)
                ? tag.getCompound(SAVE_KEY)
                : allay.getPersistentData().getCompound(DETACHED_KEY);
        State s = decode(allay, data);
        allay.getPersistentData().remove(DETACHED_KEY);
        STATES.put(allay, s);
        allay.setDancing(false);
    }

    /**
     * Unparseable song ids are skipped; a missing WorkDisc parses to an empty stack.
     */
    private static State decode(OutlawAllay allay, CompoundTag data) {
        State s = new State();
        ListTag favorites = data.getList("Favorites", Tag.TAG_STRING);
        for (int i = 0; i < favorites.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(favorites.getString(i));
            if (id != null)
                s.favorites.add(id);
        }
        s.work = ItemStack.parseOptional(allay.registryAccess(), data.getCompound("WorkDisc"));
        // The 200-tick carry limit restarts from load time.
        s.workSince = allay.level().getGameTime();
        // The cooldown is stored as remaining ticks relative to the current game
        // time; a missing value means no wait.
        s.cooldownUntil = s.workSince + Math.max(0L,
                Math.min(CONFLICT_COOLDOWN, data.getLong("ConflictCooldown")));
        return s;
    }

    /**
     * Spawns the disc just below eye height with the default pick-up delay and a 100-tick return
     * mark; work is cleared only if the level accepted the entity, otherwise the disc stays
     * carried.
     */
    public static void dropCleanup(OutlawAllay allay) {
        if (!(allay.level() instanceof ServerLevel level))
            return;
        State s = state(allay);
        suspend(allay);
        s.job = null;
        s.source = null;
        if (s.work.isEmpty())
            return;
        ItemEntity drop = new ItemEntity(level, allay.getX(),
                allay.getEyeY() - 0.2D, allay.getZ(), s.work.copy());
        drop.setDefaultPickUpDelay();
        drop.getPersistentData().putLong(
                "soldarel:outlaw_return_until", level.getGameTime() + 100L);
        if (level.addFreshEntity(drop))
            s.work = ItemStack.EMPTY;
    }

    /**
     * True for the current partner, or for the ended partner only during the game tick the duel
     * ended.
     */
    public static boolean musicConflict(
            OutlawAllay allay, @Nullable LivingEntity other) {
        if (!(other instanceof OutlawAllay) || other.level() != allay.level())
            return false;
        State s = STATES.get(allay);
        return s != null && (other.getUUID().equals(s.partner)
                || other.getUUID().equals(s.endedPartner)
                && s.endedAt == allay.level().getGameTime());
    }

    /**
     * Both states must exist and name each other; a one-sided partner is not an active pair.
     */
    private static boolean activePair(OutlawAllay a, OutlawAllay b) {
        State sa = STATES.get(a);
        State sb = STATES.get(b);
        return sa != null && sb != null && b.getUUID().equals(sa.partner)
                && a.getUUID().equals(sb.partner);
    }

    /**
     * Both allays must be alive, have AI, have at least 10 health, be within 32 blocks of each
     * other, have no target, have no partner, be past their cooldown, and hold non-empty,
     * different favourite sets. On success they point at each other and their jobs and chase
     * targets are cleared.
     */
    public static boolean startConflict(OutlawAllay a, OutlawAllay b) {
        if (a == b || !(a.level() instanceof ServerLevel level)
                || b.level() != level || !a.isAlive() || !b.isAlive()
                || a.isNoAi() || b.isNoAi() || a.getHealth() < 10F
                || b.getHealth() < 10F || a.distanceToSqr(b) > RANGE_SQR
                || a.getTarget() != null || b.getTarget() != null)
            return false;
        State sa = state(a), sb = state(b);
        long now = level.getGameTime();
        if (sa.partner != null || sb.partner != null
                || now < sa.cooldownUntil || now < sb.cooldownUntil
                || sa.favorites.isEmpty() || sb.favorites.isEmpty()
                || sa.favorites.equals(sb.favorites))
            return false;
        suspend(a);
        suspend(b);
        sa.partner = b.getUUID();
        sb.partner = a.getUUID();
        sb.conflictSince = sa.conflictSince = now;
        // The cooldown is set at the start too; clearConflict later pushes it to 600 ticks after
        // the end.
        sa.cooldownUntil = sb.cooldownUntil = now + CONFLICT_COOLDOWN;
        sa.job = sb.job = null;
        sa.source = sb.source = null;
        return true;
    }

    /**
     * Checks living allays within 32 blocks nearest first and starts at most one duel; nobody is
     * challenged if every nearby allay likes the song, has no favourites, or fails startConflict.
     */
    private static void challengeListeners(OutlawAllay inserter, ResourceLocation song) {
        List<OutlawAllay> nearby = inserter.level().getEntitiesOfClass(
                OutlawAllay.class, inserter.getBoundingBox().inflate(32D),
                candidate -> candidate != inserter && candidate.isAlive()
                        && inserter.distanceToSqr(candidate) <= RANGE_SQR);
        nearby.sort(Comparator.comparingDouble(inserter::distanceToSqr));
        for (OutlawAllay listener : nearby) {
            State other = state(listener);
            // The nearest allay with favourites that exclude this song picks a fight.
            if (other.favorites.isEmpty() || other.favorites.contains(song)
                    || !startConflict(listener, inserter))
                continue;
            listener.beginMusicConflict(inserter);
            inserter.beginMusicConflict(listener);
            break;
        }
    }

    /**
     * Clears the partner's side too, but only if that partner still names this allay.
     */
    public static void endConflict(OutlawAllay allay) {
        State s = STATES.get(allay);
        if (s == null || s.partner == null)
            return;
        UUID partner = s.partner;
        clearConflict(allay, s, partner);
        if (allay.level() instanceof ServerLevel level
                && level.getEntity(partner) instanceof OutlawAllay other) {
            State os = STATES.get(other);
            if (os != null && allay.getUUID().equals(os.partner))
                clearConflict(other, os, allay.getUUID());
        }
    }

    /**
     * Remembers the ended partner for the current tick, restarts the 600-tick cooldown from now,
     * and clears target, last attacker and attack-target memory only where they point at the
     * former partner.
     */
    private static void clearConflict(
            OutlawAllay allay, State s, UUID partner) {
        s.partner = null;
        s.endedPartner = partner;
        s.endedAt = allay.level().getGameTime();
        s.cooldownUntil = s.endedAt + CONFLICT_COOLDOWN;
        suspend(allay);
        if (allay.getTarget() != null && partner.equals(allay.getTarget().getUUID())) {
            allay.setTarget(null);
            allay.getNavigation().stop();
        }
        if (allay.getTarget() == null)
            allay.releaseWorkTool();
        // Only clear memories that point at the former partner.
        if (allay.getLastHurtByMob() != null
                && partner.equals(allay.getLastHurtByMob().getUUID()))
            allay.setLastHurtByMob(null);
        // Reads the attack-target memory only when the brain has that module registered.
        if (allay.getBrain().checkMemory(
                MemoryModuleType.ATTACK_TARGET,
                MemoryStatus.REGISTERED))
            allay.getBrain().getMemory(
                    MemoryModuleType.ATTACK_TARGET)
                    .ifPresent(target -> {
                        if (partner.equals(target.getUUID()))
                            allay.getBrain().eraseMemory(
                                    MemoryModuleType.ATTACK_TARGET);
                    });
    }

    /**
     * endConflict runs while the state is still in STATES, since it looks the state up there; the
     * encoded copy is written to persistent data before the live state is removed and stripped.
     */
    private static void detach(OutlawAllay allay) {
        State s = STATES.get(allay);
        if (s == null)
            return;
        suspend(allay);
        endConflict(allay);
        resetListening(allay, s);
        allay.getPersistentData().put(DETACHED_KEY, encode(allay, s));
        STATES.remove(allay);
        clearWorldReferences(s);
    }

    /**
     * Also empties work and displayed, since the encoded copy now holds the disc.
     */
    private static void clearWorldReferences(State s) {
        s.listening = null;
        s.listeningDisc = ItemStack.EMPTY;
        s.scanningChunk = null;
        s.scanning = null;
        s.scanCentre = null;
        s.source = null;
        s.job = null;
        s.jukeboxes.clear();
        s.containers.clear();
        s.work = ItemStack.EMPTY;
        s.displayed = false;
    }

    /**
     * Server levels only; client-side leaves do nothing here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void leavingLevel(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof OutlawAllay allay
                && event.getLevel() instanceof ServerLevel)
            detach(allay);
    }

    /**
     * Iterates a copy because detach removes entries from STATES; only allays of the stopping
     * server are detached.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void serverStopping(ServerStoppingEvent event) {
        for (OutlawAllay allay : new ArrayList<>(STATES.keySet()))
            if (allay != null && allay.level() instanceof ServerLevel level
                    && level.getServer() == event.getServer())
                detach(allay);
        EJECTION.remove();
    }

    /**
     * Detaches any allay of this server still mapped after stopping and clears this thread's
     * ejection slot again.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void serverStopped(ServerStoppedEvent event) {
        for (OutlawAllay allay : new ArrayList<>(STATES.keySet()))
            if (allay != null && allay.level() instanceof ServerLevel level
                    && level.getServer() == event.getServer())
                detach(allay);
        EJECTION.remove();
    }

    /**
     * Before each server-side allay tick, takes the shown disc back and observes, then ends a duel
     * whose partner is missing, not mutual, dead, without AI, below 10 health or beyond 32 blocks,
     * that has lasted more than 200 ticks, or when the allay targets something else.
     */
    @SubscribeEvent
    public static void beforeTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof OutlawAllay allay)
                || !(allay.level() instanceof ServerLevel level))
            return;
        suspend(allay);
        observe(allay);
        State s = state(allay);
        if (s.partner == null)
            return;
        Entity entity = level.getEntity(s.partner);
        if (!(entity instanceof OutlawAllay other) || !activePair(allay, other)
                || !allay.isAlive() || !other.isAlive() || allay.isNoAi()
                || other.isNoAi() || allay.getHealth() < 10F
                || other.getHealth() < 10F || allay.distanceToSqr(other) > RANGE_SQR
                || level.getGameTime() - s.conflictSince > 200L
                || allay.getTarget() != null && allay.getTarget() != other)
            endConflict(allay);
    }

    /**
     * Between active partners, a hit while either one is below 10 health is cancelled and ends the
     * duel; a hit from any other living source ends the duel; damage with no living source changes
     * nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void incomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof OutlawAllay victim)
                || victim.level().isClientSide())
            return;
        suspend(victim);
        if (event.getSource().getEntity() instanceof OutlawAllay attacker
                && activePair(victim, attacker)) {
            if (victim.getHealth() < 10F || attacker.getHealth() < 10F) {
                event.setCanceled(true);
                endConflict(victim);
            }
        } else if (event.getSource().getEntity() instanceof LivingEntity) {
            // Being hurt by any other living attacker ends the conflict.
            endConflict(victim);
        }
    }

    /**
     * Duel damage is capped so the victim keeps at least 9 health; e.g. 10 damage to a victim on
     * 15 health becomes min(10, 6) = 6. It becomes 0 if either side is already below 10.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void limitConflictDamage(LivingDamageEvent.Pre event) {
        if (event.getEntity() instanceof OutlawAllay victim
                && !victim.level().isClientSide()
                && event.getSource().getEntity() instanceof OutlawAllay attacker
                && activePair(victim, attacker))
            event.setNewDamage(victim.getHealth() < 10F
                    || attacker.getHealth() < 10F ? 0F
                    : Math.min(event.getNewDamage(),
                    Math.max(0F, victim.getHealth() - 9F)));
    }

    /**
     * Ends the duel once a hit has left either partner below 10 health.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterDamage(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof OutlawAllay victim
                && !victim.level().isClientSide()
                && event.getSource().getEntity() instanceof OutlawAllay attacker
                && activePair(victim, attacker)
                && (victim.getHealth() < 10F || attacker.getHealth() < 10F))
            endConflict(victim);
    }
}
