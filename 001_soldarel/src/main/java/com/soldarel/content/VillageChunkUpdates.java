/*
 * Keeps a per-level queue of village chunks awaiting a one-time pass that swaps some farm crops
 * for ginger or glutinous rice and some composters for the advanced composter. Loading a newly
 * generated chunk that references a village structure sets a saved pending flag, and any loaded
 * chunk carrying that flag is queued. Each server tick works through each level's queue under
 * fixed budgets, waits on chunks whose 3x3 neighbourhood is not loaded, and clears the flag once a
 * chunk is updated. Unloads drop queue entries, while the saved flag re-queues an unfinished chunk
 * on its next load.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.ItemAvailability;
import com.mojang.serialization.Codec;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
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
     * Chance per crop block found, 8 percent, that the crop is swapped.
     */
    private static final double FIELD_REPLACE_CHANCE = 0.08;
    /**
     * 64 bounds the queue entries looked at per level per tick, and 8 bounds the chunks actually
     * rewritten.
     */
    private static final int MAX_CHECKS_PER_TICK = 64;
    private static final int MAX_UPDATES_PER_TICK = 8;
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "soldarel");
    /**
     * Defaults to false and is serialized as a boolean, so the flag is stored with the chunk and
     * survives a restart.
     */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> PENDING =
            ATTACHMENTS.register("village_updates_pending", () -> AttachmentType.builder(() -> false)
                    .serialize(Codec.BOOL)
                    .build());
    /**
     * Keyed by level identity; each queue keeps chunks in insertion order under their packed chunk
     * position.
     */
    private static final Map<ServerLevel, LinkedHashMap<Long, LevelChunk>> QUEUES = new IdentityHashMap<>();

    private VillageChunkUpdates() {
    }

    /**
     * Must be given the mod event bus so the attachment type is registered before PENDING is read.
     */
    public static void register(IEventBus modEventBus) {
        ATTACHMENTS.register(modEventBus);
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        // getExistingDataOrNull reads the flag without attaching a default, so chunks that never
        // had it stay without one.
        boolean pending = Boolean.TRUE.equals(chunk.getExistingDataOrNull(PENDING.get()));
        // Only freshly generated chunks are searched for villages; an older chunk is queued only
        // if it was saved with the flag still set.
        if (!pending && event.isNewChunk()) {
            Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
            // A structure counts when the chunk holds at least one reference to it and the
            // structure is in the village tag.
            pending = chunk.getAllReferences().entrySet().stream()
                    .anyMatch(entry -> !entry.getValue().isEmpty()
                            && structures.wrapAsHolder(entry.getKey()).is(StructureTags.VILLAGE));
            if (pending) {
                chunk.setData(PENDING, true);
                // Marks the chunk dirty so the new flag is written on save.
                chunk.setUnsaved(true);
            }
        }
        if (pending) {
            // Putting a key already in the queue replaces the chunk object but keeps its place in
            // line.
            QUEUES.computeIfAbsent(level, ignored -> new LinkedHashMap<>())
                    .put(chunk.getPos().toLong(), chunk);
        }
    }

    @SubscribeEvent
    public static void unloaded(ChunkEvent.Unload event) {
        // Drops the unloaded chunk, and the queue itself once empty; the chunk's saved flag brings
        // it back on the next load.
        if (event.getLevel() instanceof ServerLevel level) {
            LinkedHashMap<Long, LevelChunk> queue = QUEUES.get(level);
            if (queue != null) {
                queue.remove(event.getChunk().getPos().toLong());
                if (queue.isEmpty()) {
                    QUEUES.remove(level);
                }
            }
        }
    }

    @SubscribeEvent
    public static void levelUnloaded(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            QUEUES.remove(level);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        QUEUES.clear();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            process(level);
        }
    }

    private static void process(ServerLevel level) {
        LinkedHashMap<Long, LevelChunk> queue = QUEUES.get(level);
        if (queue == null) {
            return;
        }
        // Fixed before the loop so a chunk moved to the back is not looked at twice in one tick.
        // For example, with 100 queued chunks and the first 10 ready, the loop makes 8 updates
        // after 8 polls; with none ready, it rotates 64 of them to the back.
        int checks = Math.min(queue.size(), MAX_CHECKS_PER_TICK);
        int updates = 0;
        for (int i = 0; i < checks && !queue.isEmpty() && updates < MAX_UPDATES_PER_TICK; i++) {
            Map.Entry<Long, LevelChunk> entry = queue.pollFirstEntry();
            LevelChunk chunk = entry.getValue();
            if (!ready(level, chunk)) {
                // Not ready yet: move to the back of the queue
                queue.put(entry.getKey(), chunk);
                continue;
            }
            update(level, chunk);
            // Clearing the flag and marking the chunk dirty keeps the update from running again
            // after a reload.
            chunk.removeData(PENDING);
            chunk.setUnsaved(true);
            updates++;
        }
        if (queue.isEmpty()) {
            QUEUES.remove(level);
        }
    }

    // The chunk must still be the loaded one and all eight neighbours must be loaded
    private static boolean ready(ServerLevel level, LevelChunk chunk) {
        int x = chunk.getPos().x;
        int z = chunk.getPos().z;
        // A stale instance is never updated; reloading the chunk replaces it in the queue through
        // loaded.
        if (level.getChunkSource().getChunkNow(x, z) != chunk) {
            return false;
        }
        // The 3x3 loop also covers the chunk itself, already checked above.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.getChunkSource().getChunkNow(x + dx, z + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void update(ServerLevel level, LevelChunk chunk) {
        // Both the config switch and item availability are read once per chunk, so composters are
        // only considered when both allow it.
        boolean composters = SoldarelConfig.COMMON.advancedComposterVillageReplacementEnabled.get()
                && ItemAvailability.canObtain(Soldarel.ADVANCED_COMPOSTER_ITEM.get());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                // Scans six y levels per column, from one above the WORLD_SURFACE height down to
                // four below it.
                int surfaceY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
                for (int y = surfaceY + 1; y >= surfaceY - 4; y--) {
                    pos.set(chunk.getPos().getMinBlockX() + localX, y, chunk.getPos().getMinBlockZ() + localZ);
                    BlockState state = chunk.getBlockState(pos);
                    boolean composter = composters && state.is(Blocks.COMPOSTER);
                    // Reads as (neither an eligible composter nor a crop) or (outside a village
                    // piece); either case skips the block, so blocks outside the village's pieces
                    // stay unchanged even inside the chunk.
                    if (!composter && !isFarmCrop(state)
                            || !level.structureManager().getStructureWithPieceAt(pos, StructureTags.VILLAGE).isValid()) {
                        continue;
                    }
                    // A composter that loses its roll falls to the crop branch, fails isFarmCrop
                    // and is left alone. Scanning then goes on down the column, since only the
                    // crop branch breaks.
                    if (composter && level.random.nextDouble()
                            < SoldarelConfig.COMMON.advancedComposterVillageReplacementChance.get()) {
                        // Flag 3 also notifies neighbours, while the crops below use flag 2, which
                        // only sends the change to clients.
                        level.setBlock(pos, Soldarel.ADVANCED_COMPOSTER.get().defaultBlockState(), 3);
                    } else if (isFarmCrop(state) && level.random.nextDouble() < FIELD_REPLACE_CHANCE) {
                        // Even split between ginger and glutinous rice, each at a random age from
                        // 0 to 4. If the chosen crop's item cannot be obtained, the block is left
                        // unchanged rather than given the other crop.
                        if (level.random.nextBoolean()) {
                            if (ItemAvailability.canObtain(Soldarel.GINGER.get())) {
                                level.setBlock(pos, Soldarel.GINGER_CROP.get().getStateForAge(
                                        level.random.nextInt(5)), 2);
                            }
                        } else if (ItemAvailability.canObtain(Soldarel.GLUTINOUS_RICE.get())) {
                            level.setBlock(pos, Soldarel.GLUTINOUS_RICE_CROP.get().getStateForAge(
                                    level.random.nextInt(5)), 2);
                        }
                        // Ends this column once a crop has passed the 8 percent roll, whether or
                        // not it was replaced.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Ginger counts as a farm crop, so existing ginger can be rolled again and swapped for either
     * crop.
     */
    private static boolean isFarmCrop(BlockState state) {
        return state.is(Blocks.POTATOES) || state.is(Blocks.CARROTS) || state.is(Blocks.WHEAT)
                || state.is(Blocks.BEETROOTS) || state.is(Soldarel.GINGER_CROP.get());
    }
}
