/*
 * Keeps, per server level, the ink mask drawn on each block face and solves how much redstone
 * signal each inked region carries. Ink edits, chunk changes and nearby block changes put faces
 * into a pending queue. tick solves up to a fixed budget of them; solve uses calculate and
 * vanillaInput to read neighbouring faces and vanilla blocks, and a face whose result changes
 * queues its edge neighbours in turn. tick then broadcasts changed pixels and sends neighbour
 * updates. Only ink masks are saved; solved power exists only in memory.
 */
package com.soldarel.content.pencil.redstone;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A face's ink is a 64-bit mask with one bit per pixel. ink, byChunk and bySurface always list the
 * same faces, because only setInk and index change them.
 */
final class RedstonePencilData extends SavedData {
    private static final String DATA_NAME = "soldarel_redstone_pencil";
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Every block offset within Manhattan distance 2 of the origin. sourceChanged uses them to
     * reach faces whose surface block lies near a changed source.
     */
    private static final List<BlockPos> SOURCE_OFFSETS = BlockPos.withinManhattanStream(
                    BlockPos.ZERO,
                    2,
                    2,
                    2)
            .takeWhile(pos -> pos.distManhattan(BlockPos.ZERO) <= 2)
            .map(BlockPos::immutable)
            .toList();
    /**
     * Caps how many pending faces one tick solves; the rest stay queued for later ticks.
     */
    private static final int MAX_WORK_PER_TICK = 8192;
    /**
     * Shared result for faces with no solved power. The code compares against it by identity, so
     * it must not be mutated.
     */
    private static final Power EMPTY = new Power(new byte[64], 0, false);

    /**
     * Keys are exactly the inked faces; a zero mask is never stored.
     */
    private final Map<RedstonePencilFace, Long> ink = new HashMap<>();
    private final Map<ChunkPos, Set<RedstonePencilFace>> byChunk = new HashMap<>();
    /**
     * Inked faces grouped by the block each one touches, one step out along its side.
     */
    private final Map<BlockPos, Set<RedstonePencilFace>> bySurface = new HashMap<>();
    /**
     * A face whose solve yields EMPTY has no entry here.
     */
    private final Map<RedstonePencilFace, Power> power = new HashMap<>();
    /**
     * Faces waiting to be solved, kept in insertion order with duplicates collapsed.
     */
    private final LinkedHashSet<RedstonePencilFace> pending = new LinkedHashSet<>();
    /**
     * Holds the power each face had before its first change since the last flush in tick, so tick
     * compares the start and end states.
     */
    private final Map<RedstonePencilFace, Power> changes = new LinkedHashMap<>();

    static RedstonePencilData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RedstonePencilData::new, RedstonePencilData::load),
                DATA_NAME);
    }

    private static RedstonePencilData load(
            CompoundTag tag,
            HolderLookup.Provider registries) {
        RedstonePencilData result = new RedstonePencilData();

        // 10 is the NBT compound type id, so only compound entries are read.
        for (Tag entry : tag.getList("Faces", 10)) {
            CompoundTag value = (CompoundTag) entry;
            int side = value.getByte("Side");
            long mask = value.getLong("Ink");
            // Entries with an unknown side or no ink are dropped rather than stored.
            if (side < 0 || side >= DIRECTIONS.length || mask == 0) {
                continue;
            }

            RedstonePencilFace face = new RedstonePencilFace(
                    BlockPos.of(value.getLong("Pos")),
                    Direction.from3DDataValue(side));
            // Only ink and its indexes are restored; power and pending start empty.
            result.index(face, mask);
        }

        return result;
    }

    /**
     * Writes one compound per inked face holding its position, side index and mask.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag faces = new ListTag();
        ink.forEach((face, mask) -> {
            CompoundTag value = new CompoundTag();
            value.putLong("Pos", face.pos().asLong());
            value.putByte("Side", (byte) face.side().get3DDataValue());
            value.putLong("Ink", mask);
            faces.add(value);
        });

        tag.put("Faces", faces);
        return tag;
    }

    long ink(RedstonePencilFace face) {
        return ink.getOrDefault(face, 0L);
    }

    Set<RedstonePencilFace> facesIn(ChunkPos chunk) {
        return byChunk.getOrDefault(chunk, Set.of());
    }

    int signal(RedstonePencilFace face) {
        return ink(face) == 0 ? 0 : power.getOrDefault(face, EMPTY).max;
    }

    byte[] pixels(RedstonePencilFace face) {
        Power solved = power.get(face);
        return solved == null ? null : solved.pixels;
    }

    /**
     * Returns the strongest signal that faces touching surface pass across their rim toward
     * tangent. Faces whose side lies on the tangent's axis are skipped.
     */
    int edgeSignalAt(BlockPos surface, Direction tangent) {
        int signal = 0;
        for (RedstonePencilFace face : bySurface.getOrDefault(surface, Set.of())) {
            if (face.side().getAxis() != tangent.getAxis()) {
                signal = Math.max(signal, edgeSignal(face, tangent));
            }
        }
        return signal;
    }

    boolean edgeConnectsAt(BlockPos surface, Direction tangent) {
        for (RedstonePencilFace face : bySurface.getOrDefault(surface, Set.of())) {
            if (face.side().getAxis() != tangent.getAxis()
                    && (ink(face) & RedstonePencilFace.rim(face.side(), tangent)) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only faces that were open at solve time pass signal over a rim. A rim pixel strength of 11
     * yields 10.
     */
    private int edgeSignal(RedstonePencilFace face, Direction tangent) {
        if (ink(face) == 0) {
            return 0;
        }

        Power solved = power.getOrDefault(face, EMPTY);
        return solved.open ? Math.max(0, solved.edge(face.side(), tangent) - 1) : 0;
    }

    /**
     * The early return means the removal branch runs only for a face that is currently inked, so
     * its index entries exist.
     */
    void setInk(RedstonePencilFace face, long mask) {
        if (ink(face) == mask) {
            return;
        }

        if (mask == 0) {
            ink.remove(face);
            ChunkPos chunk = face.chunk();
            Set<RedstonePencilFace> faces = byChunk.get(chunk);
            faces.remove(face);
            if (faces.isEmpty()) {
                byChunk.remove(chunk);
            }

            BlockPos surface = face.pos().relative(face.side());
            Set<RedstonePencilFace> surfaceFaces = bySurface.get(surface);
            surfaceFaces.remove(face);
            if (surfaceFaces.isEmpty()) {
                bySurface.remove(surface);
            }
        } else {
            index(face, mask);
        }

        // The face and the inked faces across its edges are re-solved, because their inputs may
        // now differ.
        setDirty();
        pending.add(face);
        queueEdges(face);
    }

    /**
     * Repeated calls for the same face overwrite its mask; the sets ignore duplicates.
     */
    private void index(RedstonePencilFace face, long mask) {
        ink.put(face, mask);
        byChunk.computeIfAbsent(face.chunk(), ignored -> new HashSet<>()).add(face);
        bySurface.computeIfAbsent(face.pos().relative(face.side()), ignored -> new HashSet<>())
                .add(face);
    }

    private void queueEdges(RedstonePencilFace face) {
        for (RedstonePencilFace.Edge edge : face.edges()) {
            RedstonePencilFace other = edge.target(face);
            if (ink.containsKey(other)) {
                pending.add(other);
            }
        }
    }

    /**
     * Queues inked faces in the 3x3 chunk square around center, so faces just across a border that
     * read blocks in center are refreshed too.
     */
    void chunkChanged(ChunkPos center) {
        for (int x = center.x - 1; x <= center.x + 1; x++) {
            for (int z = center.z - 1; z <= center.z + 1; z++) {
                pending.addAll(facesIn(new ChunkPos(x, z)));
            }
        }
    }

    void sourceChanged(BlockPos source) {
        if (ink.isEmpty()) {
            return;
        }

        for (BlockPos offset : SOURCE_OFFSETS) {
            Set<RedstonePencilFace> faces = bySurface.get(source.offset(offset));
            if (faces != null) {
                pending.addAll(faces);
            }
        }
    }

    /**
     * The chunk lookup is a quick exit before all six sides of pos are cleared.
     */
    void supportRemoved(BlockPos pos) {
        if (facesIn(new ChunkPos(pos)).isEmpty()) {
            return;
        }

        for (Direction side : DIRECTIONS) {
            setInk(new RedstonePencilFace(pos, side), 0);
        }
    }

    void tick(ServerLevel level) {
        // Faces are taken oldest first. A face that its own solve re-queues goes to the back.
        for (int work = 0; work < MAX_WORK_PER_TICK && !pending.isEmpty(); work++) {
            Iterator<RedstonePencilFace> first = pending.iterator();
            RedstonePencilFace face = first.next();
            first.remove();
            solve(level, face);
        }

        if (changes.isEmpty()) {
            return;
        }

        for (Map.Entry<RedstonePencilFace, Power> entry : changes.entrySet()) {
            RedstonePencilFace face = entry.getKey();
            // A face whose support chunk is unloaded gets no broadcast or neighbour update, and
            // its entry is lost when changes is cleared.
            BlockState support = blockIfLoaded(level, face.pos());
            if (support == null) {
                continue;
            }

            Power old = entry.getValue();
            Power next = power.getOrDefault(face, EMPTY);
            // Clients get new pixels only when they differ; null is passed when the face ends up
            // EMPTY.
            if (!Arrays.equals(old.pixels, next.pixels)) {
                RedstonePencilPayloads.broadcast(
                        level,
                        face,
                        next == EMPTY ? null : next.pixels);
            }

            BlockPos contact = face.pos().relative(face.side());
            // The topology changes when a face gains or loses power altogether, not when only its
            // strength moves.
            boolean topologyChanged = (old != EMPTY) != (next != EMPTY);
            // The block the face touches is notified, with the support block as source.
            notify(level, face.pos(), face.side(), support, topologyChanged, old.max != next.max);

            if (!old.open && !next.open) {
                continue;
            }

            BlockState surface = blockIfLoaded(level, contact);
            if (surface == null) {
                continue;
            }

            // Each sideways neighbour of the contact block gets a shape update if its rim value
            // crossed zero, and a neighbour update if the value changed at all.
            for (Direction tangent : DIRECTIONS) {
                if (tangent.getAxis() == face.side().getAxis()) {
                    continue;
                }

                int before = old.open ? old.edge(face.side(), tangent) : 0;
                int after = next.open ? next.edge(face.side(), tangent) : 0;
                notify(level, contact, tangent, surface, (before != 0) != (after != 0), before != after);
            }
        }

        changes.clear();
    }

    /**
     * Does nothing when nothing changed or when the receiver's chunk isn't loaded. A shape update
     * goes out only for topology changes; a plain neighbour update follows any change.
     */
    private static void notify(
            ServerLevel level,
            BlockPos source,
            Direction outward,
            BlockState state,
            boolean topologyChanged,
            boolean signalChanged) {
        if (!topologyChanged && !signalChanged) {
            return;
        }

        BlockPos receiver = source.relative(outward);
        if (blockIfLoaded(level, receiver) == null) {
            return;
        }

        if (topologyChanged) {
            level.neighborShapeChanged(
                    outward.getOpposite(),
                    state,
                    receiver,
                    source,
                    3,
                    512);
        }
        level.neighborChanged(receiver, Blocks.POLISHED_DIORITE, source);
    }

    /**
     * Recomputes one face. If the result differs, it records the face's pre-tick power and queues
     * its edge neighbours, so changes spread face by face.
     */
    private void solve(ServerLevel level, RedstonePencilFace face) {
        Power old = power.getOrDefault(face, EMPTY);
        Power next = EMPTY;
        long mask = ink(face);

        if (mask != 0) {
            // An unloaded support leaves next as EMPTY, so the face loses power but keeps its ink.
            BlockState state = blockIfLoaded(level, face.pos());
            if (state != null) {
                // Ink carries signal only on polished diorite. On any other loaded block it is
                // erased, which also re-queues this face.
                if (state.is(Blocks.POLISHED_DIORITE)) {
                    next = calculate(level, face, mask);
                } else {
                    setInk(face, 0);
                }
            }
        }

        // max is not compared because it follows from the pixels: it is the highest pixel strength
        // minus one.
        if (old.open == next.open && Arrays.equals(old.pixels, next.pixels)) {
            return;
        }

        // Keeps the earliest old value when a face changes several times before the flush.
        changes.putIfAbsent(face, old);
        if (next == EMPTY) {
            power.remove(face);
        } else {
            power.put(face, next);
        }

        queueEdges(face);
    }

    /**
     * Pixel values are strengths equal to signal plus one, so an inked pixel is at least 1 and 0
     * means no ink. For example, a touching block giving 10 makes local 11, so a region with no
     * other input gets 11 and max becomes 10.
     */
    private Power calculate(ServerLevel level, RedstonePencilFace face, long mask) {
        byte[] pixels = new byte[64];

        // Signal carried over the edges from inked neighbouring faces, losing one per step.
        for (RedstonePencilFace.Edge edge : face.edges()) {
            long rim = edge.rim() & mask;
            if (rim == 0) {
                continue;
            }

            RedstonePencilFace neighbor = edge.target(face);
            Power input = power.get(neighbor);
            // A neighbour with signal below 2 has edge strengths of at most 2, giving candidates
            // of at most 1, which no inked pixel falls below anyway.
            if (input == null
                    || input.max < 2
                    || !ink.containsKey(neighbor)
                    || blockIfLoaded(level, neighbor.pos()) == null) {
                continue;
            }

            for (; rim != 0; rim &= rim - 1) {
                int pixel = Long.numberOfTrailingZeros(rim);
                // A neighbour pixel of 11 yields 10 here, one weaker per face crossed.
                int candidate = input.pixels[edge.targetPixel(pixel)] - 1;
                if (candidate > pixels[pixel]) {
                    pixels[pixel] = (byte) candidate;
                }
            }
        }

        BlockPos contact = face.pos().relative(face.side());
        BlockState surface = blockIfLoaded(level, contact);
        // Open means the touching block is air. Then sideways blocks feed the rim, and tick later
        // lets the rim feed them.
        boolean open = surface != null && surface.isAir();
        // Signal from the touching block itself, applied to every region as a floor.
        int local = vanillaInput(level, contact, face.side()) + 1;

        if (open) {
            for (Direction tangent : DIRECTIONS) {
                if (tangent.getAxis() == face.side().getAxis()) {
                    continue;
                }

                long rim = mask & RedstonePencilFace.rim(face.side(), tangent);
                if (rim == 0) {
                    continue;
                }

                // Rim pixels on this side take the signal of the block beside the air gap, again
                // stored as signal plus one.
                int candidate = vanillaInput(level, contact.relative(tangent), tangent) + 1;
                for (; rim != 0; rim &= rim - 1) {
                    int pixel = Long.numberOfTrailingZeros(rim);
                    if (candidate > pixels[pixel]) {
                        pixels[pixel] = (byte) candidate;
                    }
                }
            }
        }

        // Every connected ink region takes the strongest value found among its pixels.
        int max = 0;
        long rest = mask;
        while (rest != 0) {
            long component = RedstonePencilFace.component(rest, Long.lowestOneBit(rest));
            rest &= ~component;

            // Starting from local gives a region without edge input the touching block's signal.
            int strength = local;
            for (long cells = component; cells != 0; cells &= cells - 1) {
                strength = Math.max(strength, pixels[Long.numberOfTrailingZeros(cells)]);
            }

            for (long cells = component; cells != 0; cells &= cells - 1) {
                pixels[Long.numberOfTrailingZeros(cells)] = (byte) strength;
            }

            max = Math.max(max, strength - 1);
        }

        return new Power(pixels, max, open);
    }

    /**
     * Returns the vanilla signal the block at contact gives toward fromFace, clamped to 0..15. Air
     * or an unloaded chunk gives 0.
     */
    private static int vanillaInput(ServerLevel level, BlockPos contact, Direction fromFace) {
        BlockState source = blockIfLoaded(level, contact);
        if (source == null || source.isAir()) {
            return 0;
        }

        // Dust gives 0 when fromFace is DOWN, and otherwise one less than its power.
        if (source.is(Blocks.REDSTONE_WIRE)) {
            return fromFace == Direction.DOWN
                    ? 0
                    : Math.max(0, source.getValue(RedStoneWireBlock.POWER) - 1);
        }

        int signal = source.is(Blocks.POLISHED_DIORITE)
                ? 0
                : source.getSignal(level, contact, fromFace);
        // A block for which shouldCheckWeakPower holds also passes on the strongest direct signal
        // of its six neighbours, skipping diorite and unloaded ones. The scan is skipped once
        // signal is already 15.
        if (signal < 15 && source.shouldCheckWeakPower(level, contact, fromFace)) {
            for (Direction dir : DIRECTIONS) {
                BlockPos neighbor = contact.relative(dir);
                BlockState state = blockIfLoaded(level, neighbor);
                if (state == null || state.is(Blocks.POLISHED_DIORITE)) {
                    continue;
                }
                // Neighbouring dust counts one weaker, and only as dustSignal allows.
                int direct = state.is(Blocks.REDSTONE_WIRE)
                        ? Math.max(0, dustSignal(state, dir) - 1)
                        : state.getDirectSignal(level, neighbor, dir);
                signal = Math.max(signal, direct);
            }
        }

        return Math.clamp(signal, 0, 15);
    }

    /**
     * Gives nothing for DOWN and full power for UP. Sideways, the wire gives power only when its
     * side facing the receiver is connected.
     */
    private static int dustSignal(BlockState wire, Direction fromReceiver) {
        if (fromReceiver == Direction.DOWN) {
            return 0;
        }

        if (fromReceiver != Direction.UP
                && !wire.getValue(RedStoneWireBlock.PROPERTY_BY_DIRECTION
                        .get(fromReceiver.getOpposite()))
                .isConnected()) {
            return 0;
        }

        return wire.getValue(RedStoneWireBlock.POWER);
    }

    /**
     * Returns null rather than loading an absent chunk; the shift by 4 turns block coordinates
     * into chunk coordinates, so x = -1 maps to chunk -1.
     */
    static BlockState blockIfLoaded(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.getChunkSource()
                .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockState(pos);
    }

    /**
     * pixels holds strength for inked pixels and 0 elsewhere, max is the strongest region's
     * signal, and open records whether the touching block was air.
     */
    private record Power(byte[] pixels, int max, boolean open) {
        /**
         * Returns the highest strength among rim pixels on the tangent side, or 0 when none is
         * inked.
         */
        int edge(Direction normal, Direction tangent) {
            int result = 0;
            for (long rim = RedstonePencilFace.rim(normal, tangent); rim != 0; rim &= rim - 1) {
                result = Math.max(result, pixels[Long.numberOfTrailingZeros(rim)]);
            }
            return result;
        }
    }
}
