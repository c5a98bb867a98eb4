/*
 * Server-side chalk painting onto block faces, each split into an 8×8 grid of cells. paintFromHit
 * checks the player, item, block and reach, turns the hit point into a cell, spends chalk unless
 * the player is creative, writes through ChalkDrawingSavedData and syncs that face's pixel array.
 * paintFromPacket repeats the raycast on the server before handing off to paintFromHit.
 * LAST_STROKES keeps each player's previous cell so that quick hits on the same face are joined by
 * a line. The clean methods remove faces and send a zeroed 64-byte array in their place; syncChunk
 * sends a chunk's stored faces to one player.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.network.SoldarelNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ChalkDrawingManager {
    /**
     * Reach in blocks: compared squared against distanceToSqr in paintFromHit, and used as the
     * raycast length in paintFromPacket.
     */
    private static final double MAX_DRAW_DISTANCE = 6.0;
    /**
     * Last painted cell per player UUID, read in paintFromHit to decide whether a hit continues a
     * stroke.
     */
    private static final Map<UUID, StrokePoint> LAST_STROKES = new HashMap<>();

    private ChalkDrawingManager() {
    }

    public static void paintFromHit(ServerPlayer player, ItemStack stack, BlockPos pos, Direction face, Vec3 hit) {
        if (player.isSpectator() || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (!stack.is(Soldarel.CHALK_BOX.get()) || level.getBlockState(pos).isAir()
                || player.distanceToSqr(hit) > MAX_DRAW_DISTANCE * MAX_DRAW_DISTANCE) {
            return;
        }

        double localX = hit.x - pos.getX();
        double localY = hit.y - pos.getY();
        double localZ = hit.z - pos.getZ();
        int u = coordinateU(face, localX, localZ);
        int v = coordinateV(face, localX, localY, localZ);
        int color = ChalkBoxItem.selectedColor(stack);
        long gameTime = level.getGameTime();
        StrokePoint last = LAST_STROKES.get(player.getUUID());
        // A stroke continues only on the same block and face within 3 game ticks; with the last
        // point at time 100, a hit at 104 starts a new stroke.
        if (last != null && (last.pos() != pos.asLong() || last.face() != face || gameTime - last.time() > 3)) {
            last = null;
        }
        // Hitting the same cell again only refreshes the timestamp, keeping the stroke alive
        // without spending chalk or re-syncing.
        if (last != null && last.u() == u && last.v() == v) {
            LAST_STROKES.put(player.getUUID(), new StrokePoint(pos.asLong(), face, u, v, gameTime));
            return;
        }
        // Creative (instabuild) players paint for free; for others, nothing is drawn when
        // consumeSelected fails.
        if (!player.getAbilities().instabuild && !ChalkBoxItem.consumeSelected(stack)) {
            return;
        }

        ChalkDrawingSavedData data = ChalkDrawingSavedData.get(level);
        // A continuing stroke is connected to its previous cell with a line.
        byte[] pixels = last == null
                ? data.setPixel(pos.asLong(), face, u, v, color)
                : drawLine(data, pos.asLong(), face, last.u(), last.v(), u, v, color);
        // Records the game time for this face; cleanExpired later asks the saved data for faces
        // expired by game time and decay duration.
        data.markDrawn(pos.asLong(), face, gameTime);
        LAST_STROKES.put(player.getUUID(), new StrokePoint(pos.asLong(), face, u, v, gameTime));
        SoldarelNetwork.syncChalkDrawing(level, pos, face, pixels);
        // The sound plays only on ticks divisible by 3, so continuous drawing does not play it
        // every tick.
        if (gameTime % 3 == 0) {
            level.playSound(null, hit.x, hit.y, hit.z, SoundEvents.SAND_PLACE, SoundSource.PLAYERS, 0.25F, 1.65F);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                        ChalkBoxItem.particleBlockState(color)),
                hit.x, hit.y, hit.z, 3, 0.045, 0.045, 0.045, 0.012);
    }

    /**
     * The u and v from the packet are not used; the server raycasts up to 6 blocks along the
     * player's look and paints only if that ray hits the claimed block and face, taking the cell
     * from the server's hit point.
     */
    public static void paintFromPacket(ServerPlayer player, BlockPos pos, Direction face, int u, int v) {
        if (!(player.level() instanceof ServerLevel) || !player.getMainHandItem().is(Soldarel.CHALK_BOX.get())) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = player.level().clip(new ClipContext(eye,
                eye.add(player.getLookAngle().scale(MAX_DRAW_DISTANCE)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(pos) && hit.getDirection() == face) {
            paintFromHit(player, player.getMainHandItem(), pos, face, hit.getLocation());
        }
    }

    /**
     * Uses the per-player sync overload, so only this player receives each stored face whose key
     * lies in the given chunk.
     */
    public static void syncChunk(ServerLevel level, ChunkPos chunk, ServerPlayer player) {
        for (var entry : ChalkDrawingSavedData.get(level).inChunk(chunk.x, chunk.z)) {
            SoldarelNetwork.syncChalkDrawing(player, BlockPos.of(entry.getKey().pos()),
                    entry.getKey().face(), entry.getValue());
        }
    }

    /** Marks the struck face with a tiny chalk spray. */
    public static void paintImpact(ServerLevel level, BlockPos pos, Direction face, Vec3 hit, int color) {
        if (level.getBlockState(pos).isAir()) {
            return;
        }
        double localX = hit.x - pos.getX();
        double localY = hit.y - pos.getY();
        double localZ = hit.z - pos.getZ();
        int u = coordinateU(face, localX, localZ);
        int v = coordinateV(face, localX, localY, localZ);
        ChalkDrawingSavedData data = ChalkDrawingSavedData.get(level);
        byte[] pixels = data.setPixel(pos.asLong(), face, u, v, color);
        // du*du + dv*dv <= 1 selects the centre and its four orthogonal neighbours, a plus shape;
        // pixels keeps the array returned by the last setPixel, and that array is synced.
        for (int du = -1; du <= 1; du++) {
            for (int dv = -1; dv <= 1; dv++) {
                if (du * du + dv * dv <= 1) {
                    pixels = data.setPixel(pos.asLong(), face, u + du, v + dv, color);
                }
            }
        }
        data.markDrawn(pos.asLong(), face, level.getGameTime());
        SoldarelNetwork.syncChalkDrawing(level, pos, face, pixels);
    }

    /**
     * Tries all six faces; returns true if at least one drawing was removed.
     */
    public static boolean cleanBlock(ServerLevel level, BlockPos pos) {
        ChalkDrawingSavedData data = ChalkDrawingSavedData.get(level);
        boolean changed = false;
        for (Direction face : Direction.values()) {
            if (data.remove(pos.asLong(), face)) {
                SoldarelNetwork.syncChalkDrawing(level, pos, face, new byte[64]);
                changed = true;
            }
        }
        return changed;
    }

    public static boolean cleanFace(ServerLevel level, BlockPos pos, Direction face) {
        ChalkDrawingSavedData data = ChalkDrawingSavedData.get(level);
        if (!data.remove(pos.asLong(), face)) {
            return false;
        }
        SoldarelNetwork.syncChalkDrawing(level, pos, face, new byte[64]);
        return true;
    }

    /**
     * A drawing is removed when water is in its own block or in the block its face points into;
     * only already-loaded chunks are checked.
     */
    public static void cleanWaterTouched(ServerLevel level) {
        ChalkDrawingSavedData data = ChalkDrawingSavedData.get(level);
        for (ChalkDrawingSavedData.FaceKey key : data.keys()) {
            BlockPos pos = BlockPos.of(key.pos());
            if ((loadedWaterAt(level, pos) || loadedWaterAt(level, pos.relative(key.face())))
                    && data.remove(key.pos(), key.face())) {
                SoldarelNetwork.syncChalkDrawing(level, pos, key.face(), new byte[64]);
            }
        }
    }

    public static void cleanExpired(ServerLevel level) {
        // A decay rule of zero or less turns expiry off.
        int duration = level.getGameRules().getInt(Soldarel.RULE_CHALK_WRITING_DECAY_TICKS);
        if (duration <= 0) {
            return;
        }
        ChalkDrawingSavedData data = ChalkDrawingSavedData.get(level);
        for (ChalkDrawingSavedData.FaceKey key : data.expired(level.getGameTime(), duration)) {
            if (data.remove(key.pos(), key.face())) {
                SoldarelNetwork.syncChalkDrawing(level, BlockPos.of(key.pos()), key.face(),
                        new byte[64]);
            }
        }
    }

    private static boolean loadedWaterAt(ServerLevel level, BlockPos pos) {
        // getChunkNow gives null for an unloaded chunk, so no chunk is loaded here; >> 4 floors to
        // chunk coordinates, e.g. x = -1 gives chunk -1.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.getFluidState(pos).is(FluidTags.WATER);
    }

    /**
     * Bresenham line: each step sets one cell, moving in x, y or both by the error term. From
     * (0,0) to (3,1) it sets (0,0), (1,0), (2,1), (3,1).
     */
    private static byte[] drawLine(ChalkDrawingSavedData data, long pos, Direction face,
                                   int x0, int y0, int x1, int y1, int color) {
        byte[] bytes = data.pixels(pos, face);
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            bytes = data.setPixel(pos, face, x0, y0, color);
            if (x0 == x1 && y0 == y1) {
                return bytes;
            }
            int twice = err * 2;
            if (twice >= dy) {
                err += dy;
                x0 += sx;
            }
            if (twice <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /**
     * On X-axis faces (east/west) u comes from z; on other faces it comes from x.
     */
    private static int coordinateU(Direction face, double x, double z) {
        return clampCell(face.getAxis() == Direction.Axis.X ? z : x);
    }

    /**
     * On Y-axis faces (up/down) v comes from z; on other faces it comes from y.
     */
    private static int coordinateV(Direction face, double x, double y, double z) {
        return clampCell(face.getAxis() == Direction.Axis.Y ? z : y);
    }

    /**
     * Scales a 0–1 block offset to cells 0..7; e.g. 0.4 → floor(3.2) = 3, while an offset of
     * exactly 1.0 gives 8 and is clamped to 7.
     */
    private static int clampCell(double value) {
        return Math.max(0, Math.min(7,
                (int) Math.floor(value * 8.0)));
    }

    /**
     * One stroke sample: packed block position, face, cell and game time.
     */
    private record StrokePoint(long pos, Direction face, int u, int v, long time) {
    }
}
