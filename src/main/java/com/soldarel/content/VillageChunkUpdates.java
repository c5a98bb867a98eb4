/*
 * Flags newly generated chunks that reference a village structure with a saved boolean attachment,
 * and queues every loaded flagged chunk per server level. After each server tick, for each level,
 * it looks at up to 64 queued chunks and rewrites at most 8 of them. A chunk is rewritten only
 * once it and its eight neighbours are loaded and every village start it references is loaded. The
 * rewrite scans the surface inside village piece boxes and randomly swaps composters for advanced
 * composters and farm crops for ginger or glutinous rice. Clearing the flag after the rewrite
 * means each chunk is changed once, while an unfinished chunk keeps its flag and is queued again
 * the next time it loads. register must be given the mod event bus so the attachment type exists
 * before chunks load.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.ItemAvailability;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

@EventBusSubscriber(modid = "soldarel")
public final class VillageChunkUpdates {
    /**
     * Chance per crop block found in a column; a success ends that column's scan.
     */
    private static final double FIELD_REPLACE_CHANCE = 0.08D;
    /**
     * Largest number of queued entries looked at per level in one tick.
     */
    private static final int MAX_CHECKS_PER_TICK = 64;
    /**
     * Largest number of chunks rewritten per level in one tick; the count restarts on every
     * process call.
     */
    private static final int MAX_UPDATES_PER_TICK = 8;
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "soldarel");
    /**
     * Defaults to false, and Codec.BOOL saves it with the chunk so a pending flag survives save
     * and reload.
     */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> PENDING = ATTACHMENTS.register(
            "village_updates_pending",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL).build());
    /**
     * Per-level queues keyed by packed chunk position, keeping insertion order; levels are matched
     * by identity, and every access locks on QUEUES.
     */
    private static final Map<ServerLevel, LinkedHashMap<Long, LevelChunk>> QUEUES = new IdentityHashMap<>();

    private VillageChunkUpdates() {}

    public static void register(IEventBus modEventBus) {
        ATTACHMENTS.register(modEventBus);
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        // The attachment reads as null when unset, and TRUE.equals treats that as not pending.
        boolean pending = Boolean.TRUE.equals(chunk.getExistingDataOrNull(PENDING.get()));
        // Only newly generated chunks are tested for village references; an older chunk without
        // the flag is never queued.
        if (!pending && event.isNewChunk()) {
            Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
            // A structure entry whose set of start positions is empty does not count as a village
            // reference.
            pending = chunk.getAllReferences().entrySet().stream()
                    .anyMatch(entry -> !entry.getValue().isEmpty() && structures.wrapAsHolder(entry.getKey()).is(StructureTags.VILLAGE));
            if (pending) {
                chunk.setData(PENDING.get(), true);
                // Marks the chunk dirty so the new flag is written to disk.
                chunk.setUnsaved(true);
            }
        }
        if (pending) {
            synchronized (QUEUES) {
                // Putting an existing key replaces the old chunk object but keeps the entry's
                // place in the order.
                QUEUES.computeIfAbsent(level, ignored -> new LinkedHashMap<>()).put(chunk.getPos().toLong(), chunk);
            }
        }
    }

    @SubscribeEvent
    public static void unloaded(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        synchronized (QUEUES) {
            LinkedHashMap<Long, LevelChunk> queue = QUEUES.get(level);
            if (queue != null) {
                // The two-argument remove drops the entry only while it still maps to the unloaded
                // chunk, so a newer chunk object at that position stays queued.
                queue.remove(event.getChunk().getPos().toLong(), event.getChunk());
                // Empty queues are removed so the map holds no entries for idle levels.
                if (queue.isEmpty()) {
                    QUEUES.remove(level);
                }
            }
        }
    }

    @SubscribeEvent
    public static void levelUnloaded(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (QUEUES) {
                // Only the in-memory queue is dropped; the saved flags cause the chunks to be
                // queued again when they next load.
                QUEUES.remove(level);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        synchronized (QUEUES) {
            QUEUES.clear();
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Processing runs only on the server thread, which owns the chunks and the block writes.
        if (!event.getServer().isSameThread()) {
            return;
        }
        for (ServerLevel level : event.getServer().getAllLevels()) {
            process(level);
        }
    }

    private static void process(ServerLevel level) {
        // Entries are copied out under the lock and then handled without holding it, so each entry
        // is checked again before use.
        List<Map.Entry<Long, LevelChunk>> batch = new ArrayList<>();
        synchronized (QUEUES) {
            LinkedHashMap<Long, LevelChunk> queue = QUEUES.get(level);
            if (queue == null) {
                return;
            }
            for (Map.Entry<Long, LevelChunk> entry : queue.entrySet()) {
                batch.add(Map.entry(entry.getKey(), entry.getValue()));
                // Caps the snapshot at MAX_CHECKS_PER_TICK entries taken from the front of the
                // queue.
                if (batch.size() == MAX_CHECKS_PER_TICK) {
                    break;
                }
            }
        }
        int updates = 0;
        for (Map.Entry<Long, LevelChunk> entry : batch) {
            LevelChunk chunk = entry.getValue();
            boolean stillQueued;
            synchronized (QUEUES) {
                LinkedHashMap<Long, LevelChunk> queue = QUEUES.get(level);
                // Compared by identity: an entry removed by an unload, or replaced by a reloaded
                // chunk object, since the snapshot is skipped.
                stillQueued = queue != null && queue.get(entry.getKey()) == chunk;
            }
            if (!stillQueued) {
                continue;
            }

            // A chunk whose flag was already cleared needs no work and is just dropped.
            if (!Boolean.TRUE.equals(chunk.getExistingDataOrNull(PENDING.get()))) {
                forgetQueued(level, entry.getKey(), chunk);
                continue;
            }

            // null means not ready yet: either a neighbour is missing or a referenced start chunk
            // is unloaded.
            List<BoundingBox> pieces = ready(level, chunk) ? loadedVillagePieces(level, chunk) : null;
            // Once the cap is reached, ready chunks are deferred just like unready ones.
            if (updates < MAX_UPDATES_PER_TICK && pieces != null) {
                update(level, chunk, pieces);
                // Clearing the flag and marking the chunk dirty stops it from being queued again
                // after a reload.
                chunk.removeData(PENDING.get());
                chunk.setUnsaved(true);
                forgetQueued(level, entry.getKey(), chunk);
                updates++;
            } else {
                synchronized (QUEUES) {
                    LinkedHashMap<Long, LevelChunk> queue = QUEUES.get(level);
                    // Moves a deferred entry to the back so later entries reach the next tick's
                    // batch; a queue of A, B, C with A deferred becomes B, C, A.
                    if (queue != null && queue.remove(entry.getKey(), chunk)) {
                        queue.put(entry.getKey(), chunk);
                    }
                }
            }
        }
    }

    private static void forgetQueued(ServerLevel level, long chunkPos, LevelChunk chunk) {
        synchronized (QUEUES) {
            LinkedHashMap<Long, LevelChunk> queue = QUEUES.get(level);
            if (queue != null) {
                queue.remove(chunkPos, chunk);
                if (queue.isEmpty()) {
                    QUEUES.remove(level);
                }
            }
        }
    }

    /**
     * Gathers the bounding boxes of every piece of each valid village start this chunk references,
     * where each reference is a packed chunk position of a start. It returns null as soon as a
     * start chunk is not loaded, and an empty list when no valid start is found, in which case
     * update changes nothing but the flag is still cleared.
     */
    private static List<BoundingBox> loadedVillagePieces(ServerLevel level, LevelChunk chunk) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<BoundingBox> pieces = new ArrayList<>();
        for (Map.Entry<Structure, LongSet> reference : chunk.getAllReferences().entrySet()) {
            if (!registry.wrapAsHolder(reference.getKey()).is(StructureTags.VILLAGE)) {
                continue;
            }
            for (long startRef : reference.getValue()) {
                ChunkPos startPos = new ChunkPos(startRef);
                // getChunkNow reads only chunks that are already loaded and never triggers
                // loading.
                LevelChunk startChunk = level.getChunkSource().getChunkNow(startPos.x, startPos.z);
                if (startChunk == null) {
                    return null;
                }
                StructureStart start = startChunk.getStartForStructure(reference.getKey());
                if (start != null && start.isValid()) {
                    for (StructurePiece piece : start.getPieces()) {
                        pieces.add(piece.getBoundingBox());
                    }
                }
            }
        }
        return pieces;
    }

    /**
     * True only when the queued object is still the loaded chunk at its position and all nine
     * chunks of the 3 by 3 area around it are loaded.
     */
    private static boolean ready(ServerLevel level, LevelChunk chunk) {
        int x = chunk.getPos().x;
        int z = chunk.getPos().z;
        if (level.getChunkSource().getChunkNow(x, z) != chunk) {
            return false;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.getChunkSource().getChunkNow(x + dx, z + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void update(ServerLevel level, LevelChunk chunk, List<BoundingBox> pieces) {
        // Composter swaps need both the config switch and an obtainable advanced composter item;
        // this is worked out once per chunk.
        boolean composters = SoldarelConfig.COMMON.advancedComposterVillageReplacementEnabled.get()
                && ItemAvailability.canObtain(Soldarel.ADVANCED_COMPOSTER_ITEM.get());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int surfaceY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
                // For each of the 256 columns it scans six blocks, from one above the
                // WORLD_SURFACE height down to four below it.
                for (int y = surfaceY + 1; y >= surfaceY - 4; y--) {
                    pos.set(chunk.getPos().getMinBlockX() + localX, y, chunk.getPos().getMinBlockZ() + localZ);
                    BlockState state = chunk.getBlockState(pos);
                    // Composters only count when the feature is on; otherwise the block is tested
                    // only as a crop.
                    boolean composter = composters && state.is(Blocks.COMPOSTER);
                    if (!composter && !isFarmCrop(state)) {
                        continue;
                    }
                    // Blocks outside every village piece box are left alone, even inside the
                    // chunk.
                    if (pieces.stream().noneMatch(box -> box.isInside(pos))) {
                        continue;
                    }
                    // A composter is replaced at the configured chance and the scan continues down
                    // the column without a break.
                    if (composter && level.random.nextDouble() < SoldarelConfig.COMMON.advancedComposterVillageReplacementChance.get()) {
                        level.setBlock(pos, Soldarel.ADVANCED_COMPOSTER.get().defaultBlockState(), Block.UPDATE_ALL);
                    }
                    // Each matching crop gets an 8% roll; a failed roll keeps scanning down the
                    // column.
                    if (isFarmCrop(state) && level.random.nextDouble() < FIELD_REPLACE_CHANCE) {
                        // A coin flip picks ginger or glutinous rice; if the chosen one cannot be
                        // obtained, nothing changes, but the break still ends the column.
                        if (level.random.nextBoolean()) {
                            if (ItemAvailability.canObtain(Soldarel.GINGER.get())) {
                                // Age is random from 0 to 4; flag 2 sends the change to clients
                                // without notifying neighbours.
                                level.setBlock(pos, Soldarel.GINGER_CROP.get().getStateForAge(level.random.nextInt(5)), 2);
                            }
                        } else if (ItemAvailability.canObtain(Soldarel.GLUTINOUS_RICE.get())) {
                            level.setBlock(pos, Soldarel.GLUTINOUS_RICE_CROP.get().getStateForAge(level.random.nextInt(5)), 2);
                        }
                        break;
                    }
                }
            }
        }
    }

    private static boolean isFarmCrop(BlockState state) {
        // Ginger crops count as farm crops too, so an existing ginger crop can be rolled again and
        // changed to rice.
        return state.is(Blocks.POTATOES)
                || state.is(Blocks.CARROTS)
                || state.is(Blocks.WHEAT)
                || state.is(Blocks.BEETROOTS)
                || state.is(Soldarel.GINGER_CROP.get());
    }
}
