/*
 * Lets players draw chalk marks on the server into an 8x8 grid on each block face, and removes
 * those marks again. paintFromPacket traces the player's own view ray and only passes on to
 * paintFromHit when that ray hits the same block and face. paintFromHit turns the hit point into a
 * cell, spends one unit of the selected chalk, and links samples that follow each other into a
 * line, using the last stroke stored for each player in LAST_STROKES. Every change is written to
 * ChalkDrawingSavedData, and the face's whole 64-byte grid is then sent through SoldarelNetwork.
 * The clean methods remove a face and send an all-zero grid in its place.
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ChalkDrawingManager {
    private static final double MAX_DRAW_DISTANCE = 6.0D;
    /**
     * Keyed by player UUID. Each paint or same-cell refresh overwrites the entry, so only the most
     * recent sample per player is kept.
     */
    private static final Map<UUID, StrokePoint> LAST_STROKES = new HashMap<>();

    private ChalkDrawingManager() {}

    public static void paintFromHit(ServerPlayer player, ItemStack stack, BlockPos pos,
            Direction face, Vec3 hit) {
        if (player.isSpectator() || !(player.level() instanceof ServerLevel level) ||
                !stack.is(Soldarel.CHALK_BOX.get()) || level.getBlockState(pos).isAir()) {
            return;
        }
        // Compares squared values, so a hit more than 6 blocks from the player's position is
        // ignored; for example, 6.5 blocks gives 42.25, which is more than 36.
        if (player.distanceToSqr(hit) > MAX_DRAW_DISTANCE * MAX_DRAW_DISTANCE) return;

        // These are offsets inside the block, normally 0..1 on each axis. coordinateU and
        // coordinateV never read the axis the face points along, because the hit sits at 0 or 1 on
        // that axis.
        double localX = hit.x - pos.getX();
        double localY = hit.y - pos.getY();
        double localZ = hit.z - pos.getZ();
        int u = coordinateU(face, localX, localZ);
        int v = coordinateV(face, localX, localY, localZ);
        int color = ChalkBoxItem.selectedColor(stack);
        long now = level.getGameTime();

        StrokePoint last = LAST_STROKES.get(player.getUUID());
        // A remembered point only continues the stroke if it is on the same block and face and at
        // most 3 game ticks old. Otherwise this sample starts a new stroke with a single pixel.
        if (last != null && (last.pos() != pos.asLong() || last.face() != face || now - last.time() > 3L)) {
            last = null;
        }
        if (last != null && last.u() == u && last.v() == v) {
            // Same cell as the previous sample: refresh the stroke without using chalk.
            LAST_STROKES.put(player.getUUID(), new StrokePoint(pos.asLong(), face, u, v, now));
            return;
        }

        // Players with instabuild draw without using chalk. For other players, an empty selected
        // colour stops here, before anything is written or remembered.
        if (!player.getAbilities().instabuild && !ChalkBoxItem.consumeSelected(stack)) return;

        ChalkDrawingSavedData drawings = ChalkDrawingSavedData.get(level);
        // A continued stroke draws a line from the previous cell, so fast movement leaves no gaps;
        // for example, going from (1,1) to (4,2) sets (1,1), (2,1), (3,2) and (4,2). Either branch
        // returns the face's grid after the change.
        byte[] changed = last == null ? drawings.setPixel(pos.asLong(), face, u, v, color) :
                drawLine(drawings, pos.asLong(), face, last.u(), last.v(), u, v, color);
        // Resets the decay clock that cleanExpired measures against.
        drawings.markDrawn(pos.asLong(), face, now);
        LAST_STROKES.put(player.getUUID(), new StrokePoint(pos.asLong(), face, u, v, now));
        SoldarelNetwork.syncChalkDrawing(level, pos, face, changed);

        // The sound plays only on game ticks divisible by 3, which thins it out during a
        // continuous stroke, while particles are sent on every call.
        if (now % 3L == 0L) {
            level.playSound(null, hit.x, hit.y, hit.z, SoundEvents.SAND_PLACE, SoundSource.PLAYERS,
                    0.25F, 1.65F);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                ChalkBoxItem.particleBlockState(color)), hit.x, hit.y, hit.z, 3,
                0.045D, 0.045D, 0.045D, 0.012D);
    }

    /**
     * The point that gets painted comes from the server's own ray trace of the player's view, and
     * it must land on exactly the given block and face.
     */
    public static void paintFromPacket(ServerPlayer player, BlockPos pos, Direction face, int u, int v) {
        if (!(player.level() instanceof ServerLevel level) ||
                !player.getMainHandItem().is(Soldarel.CHALK_BOX.get())) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        // Casts a 6-block ray from the eye along the look vector. OUTLINE stops it at block
        // outline shapes, and Fluid.NONE lets it pass through fluids.
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(MAX_DRAW_DISTANCE)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(pos) || hit.getDirection() != face) {
            return;
        }
        paintFromHit(player, player.getMainHandItem(), pos, face, hit.getLocation());
    }

    /**
     * Sends the player every stored face grid whose block lies in the given chunk, with one sync
     * call per face.
     */
    public static void syncChunk(ServerLevel level, ChunkPos chunk, ServerPlayer player) {
        for (Map.Entry<ChalkDrawingSavedData.FaceKey, byte[]> entry : ChalkDrawingSavedData.get(level)
                .inChunk(chunk.x, chunk.z)) {
            SoldarelNetwork.syncChalkDrawing(player, BlockPos.of(entry.getKey().pos()),
                    entry.getKey().face(), entry.getValue());
        }
    }

    /**
     * Stamps a plus shape of five cells around the hit cell, with no chalk cost and no distance
     * check. setPixel clamps edge cells onto the border, so a centre at (0,3) sets (0,2), (0,3),
     * (0,4) and (1,3), and its (-1,3) lands on (0,3) again.
     */
    public static void paintImpact(ServerLevel level, BlockPos pos, Direction face, Vec3 hit, int color) {
        if (level.getBlockState(pos).isAir()) return;
        double localX = hit.x - pos.getX();
        double localY = hit.y - pos.getY();
        double localZ = hit.z - pos.getZ();
        int u = coordinateU(face, localX, localZ);
        int v = coordinateV(face, localX, localY, localZ);
        ChalkDrawingSavedData drawings = ChalkDrawingSavedData.get(level);
        byte[] changed = drawings.setPixel(pos.asLong(), face, u, v, color);
        for (int du = -1; du <= 1; du++) {
            for (int dv = -1; dv <= 1; dv++) {
                if (du * du + dv * dv <= 1) {
                    changed = drawings.setPixel(pos.asLong(), face, u + du, v + dv, color);
                }
            }
        }
        drawings.markDrawn(pos.asLong(), face, level.getGameTime());
        SoldarelNetwork.syncChalkDrawing(level, pos, face, changed);
    }

    /**
     * Removes drawings from all six faces of the block. Returns true if at least one face had a
     * drawing, and each removed face is synced as empty.
     */
    public static boolean cleanBlock(ServerLevel level, BlockPos pos) {
        ChalkDrawingSavedData drawings = ChalkDrawingSavedData.get(level);
        boolean changed = false;
        for (Direction face : Direction.values()) {
            if (drawings.remove(pos.asLong(), face)) {
                SoldarelNetwork.syncChalkDrawing(level, pos, face, new byte[64]);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns false without syncing when the face had no drawing.
     */
    public static boolean cleanFace(ServerLevel level, BlockPos pos, Direction face) {
        ChalkDrawingSavedData drawings = ChalkDrawingSavedData.get(level);
        if (!drawings.remove(pos.asLong(), face)) return false;
        SoldarelNetwork.syncChalkDrawing(level, pos, face, new byte[64]);
        return true;
    }

    /**
     * Erases any face where water fills the block itself or the neighbour in front of the face.
     * Faces in chunks that are not loaded are left alone. keys() returns a copy, so removing
     * entries inside the loop is fine.
     */
    public static void cleanWaterTouched(ServerLevel level) {
        ChalkDrawingSavedData drawings = ChalkDrawingSavedData.get(level);
        for (ChalkDrawingSavedData.FaceKey key : drawings.keys()) {
            BlockPos pos = BlockPos.of(key.pos());
            boolean touchesWater = loadedWaterAt(level, pos) || loadedWaterAt(level, pos.relative(key.face()));
            if (touchesWater && drawings.remove(key.pos(), key.face())) {
                SoldarelNetwork.syncChalkDrawing(level, pos, key.face(), new byte[64]);
            }
        }
    }

    /**
     * A decay rule of zero or less turns expiry off. Otherwise, faces not drawn on for at least
     * that many ticks are removed and synced as empty.
     */
    public static void cleanExpired(ServerLevel level) {
        int decayTicks = level.getGameRules().getInt(Soldarel.RULE_CHALK_WRITING_DECAY_TICKS);
        if (decayTicks <= 0) return;
        ChalkDrawingSavedData drawings = ChalkDrawingSavedData.get(level);
        for (ChalkDrawingSavedData.FaceKey key : drawings.expired(level.getGameTime(), decayTicks)) {
            if (drawings.remove(key.pos(), key.face())) {
                SoldarelNetwork.syncChalkDrawing(level, BlockPos.of(key.pos()), key.face(), new byte[64]);
            }
        }
    }

    /**
     * Walks Bresenham's line between two cells and sets every cell on it, both ends included.
     * deltaV is kept negative so that one error term steps both axes. Both ends come from
     * clampCell, so the walk stays inside 0..7 and always reaches the end cell, whose setPixel
     * copy is returned.
     */
    private static byte[] drawLine(ChalkDrawingSavedData drawings, long pos, Direction face,
            int startU, int startV, int endU, int endV, int color) {
        byte[] last = drawings.pixels(pos, face);
        int u = startU;
        int v = startV;
        int deltaU = Math.abs(endU - u);
        int stepU = u < endU ? 1 : -1;
        int deltaV = -Math.abs(endV - v);
        int stepV = v < endV ? 1 : -1;
        int error = deltaU + deltaV;
        while (true) {
            last = drawings.setPixel(pos, face, u, v, color);
            if (u == endU && v == endV) return last;
            int doubled = 2 * error;
            if (doubled >= deltaV) {
                error += deltaV;
                u += stepU;
            }
            if (doubled <= deltaU) {
                error += deltaU;
                v += stepV;
            }
        }
    }

    private static int coordinateU(Direction face, double localX, double localZ) {
        return clampCell((face.getAxis() == Direction.Axis.X ? localZ : localX));
    }

    private static int coordinateV(Direction face, double localX, double localY, double localZ) {
        return clampCell((face.getAxis() == Direction.Axis.Y ? localZ : localY));
    }

    /**
     * Maps a 0..1 offset to a cell by multiplying by 8 and flooring; for example, 0.99 gives 7,
     * and exactly 1.0 gives 8, which is clamped to 7.
     */
    private static int clampCell(double local) {
        return Math.max(0, Math.min(7, (int) Math.floor(local * 8.0D)));
    }

    /**
     * Shifting right by 4 turns a block coordinate into a chunk coordinate. getChunkNow gives null
     * for a chunk that is not loaded, and that counts as no water.
     */
    private static boolean loadedWaterAt(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.getFluidState(pos).is(FluidTags.WATER);
    }

    /**
     * One remembered sample: the packed block position, the face, the cell and the game time it
     * was painted.
     */
    private record StrokePoint(long pos, Direction face, int u, int v, long time) {}
}
