/*
 * Computes a 0 to 15 power for a bulb wearer and where its mouth light goes. A signal-source item
 * in either hand or the social condition gives the full 15; otherwise the power is the strongest
 * redstone signal at any block the entity's slightly grown box covers. The social condition holds
 * when no other player is within 3 blocks and two visible living entities within 12 blocks, in the
 * forward cone, stand within 3 blocks of each other. Chunk checks make unloaded areas read as
 * signal 0, not visible or not free, so no chunk is loaded for the answer.
 */
package com.soldarel.content.lightbulb;

import com.soldarel.Soldarel;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** How the signal is computed from the helmet owner. */
public final class LightBulbPower {
    public static final TagKey<Item> SIGNAL_SOURCES = TagKey.create(Registries.ITEM,
            Soldarel.id("bulb_signal_sources"));

    public static boolean shouldLight(LivingEntity entity) {
        return power(entity) > 0;
    }

    public static int power(LivingEntity entity) {
        // Hands are checked before the social scan, so holding a source skips the entity search
        // and raycasts.
        if (entity.getMainHandItem().is(SIGNAL_SOURCES)
                || entity.getOffhandItem().is(SIGNAL_SOURCES)) return 15;
        boolean social = entity instanceof Player player && nearbyPairAhead(player);
        return power(entity, social);
    }

    /** Variant for callers that already know the social condition, avoiding a second entity scan. */
    public static int power(LivingEntity entity, boolean socialSignal) {
        if (entity.getMainHandItem().is(SIGNAL_SOURCES)
                || entity.getOffhandItem().is(SIGNAL_SOURCES)
                || socialSignal) return 15;
        return contactPower(entity);
    }

    /**
     * Bounded social heuristic: two visible living entities close together in the forward 120° cone,
     * unless another player stands right beside.
     */
    public static boolean nearbyPairAhead(Player player) {
        Level level = player.level();
        // The box gives a rough cut and the squared distance 9.0 the exact one: any other living,
        // non-spectator player within 3 blocks makes the answer false.
        if (!level.getEntitiesOfClass(Player.class, player.getBoundingBox().inflate(3.0),
                p -> p != player && p.isAlive() && !p.isSpectator()
                        && p.distanceToSqr(player) <= 9.0).isEmpty()) return false;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // A dot product of at least 0.5 is within 60 degrees of the look direction, a 120 degree
        // cone; candidates are sorted nearest first and cut to 64 before any raycast, so at most
        // 64 rays are cast.
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(12.0), e -> e != player && e.isAlive() && !e.isSpectator()
                        && !(e instanceof ArmorStand) && e.distanceToSqr(player) <= 144.0
                        && look.dot(e.getEyePosition().subtract(eye).normalize()) >= 0.5)
                .stream().sorted(Comparator.comparingDouble(player::distanceToSqr))
                .limit(64)
                .filter(e -> visibleInLoadedChunks(player, e))
                .toList();
        // Any pair within 3 blocks of each other is enough; with 64 candidates this is at most
        // 2016 comparisons.
        for (int i = 0; i < candidates.size(); i++) {
            for (int j = i + 1; j < candidates.size(); j++) {
                if (candidates.get(i).distanceToSqr(candidates.get(j)) <= 9.0) return true;
            }
        }
        return false;
    }

    /**
     * Returns false on any unloaded chunk under the span, checked at the player's block height,
     * then raycasts collision shapes with the player's own collision context and ignores fluids.
     */
    private static boolean visibleInLoadedChunks(Player player, LivingEntity other) {
        Vec3 from = player.getEyePosition();
        Vec3 to = other.getEyePosition();
        int minX = Mth.floor(Math.min(from.x, to.x)) >> 4;
        int maxX = Mth.floor(Math.max(from.x, to.x)) >> 4;
        int minZ = Mth.floor(Math.min(from.z, to.z)) >> 4;
        int maxZ = Mth.floor(Math.max(from.z, to.z)) >> 4;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            if (!player.level().hasChunkAt(new BlockPos(x << 4, player.blockPosition().getY(), z << 4))) return false;
        }
        return player.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).getType()
                == HitResult.Type.MISS;
    }

    /** Whether a neighbour supplies a redstone signal to the position. */
    public static boolean powered(Level level, BlockPos pos) {
        return signal(level, pos) > 0;
    }

    /** Strongest neighbour redstone signal, or 0 when any chunk around the neighbours is not loaded. */
    public static int signal(Level level, BlockPos pos) {
        // Out of height or unloaded positions give 0.
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)) return 0;
        // Any unloaded chunk within two steps of pos, through each neighbour and each of that
        // neighbour's neighbours, makes the result 0.
        for (Direction dir : Direction.values()) {
            BlockPos neighbour = pos.relative(dir);
            if (!level.hasChunkAt(neighbour)) return 0;
            for (Direction further : Direction.values()) {
                if (!level.hasChunkAt(neighbour.relative(further))) return 0;
            }
        }
        // The best neighbour signal is clamped to 0 to 15.
        return Math.clamp(level.getBestNeighborSignal(pos), 0, 15);
    }

    public static boolean touching(LivingEntity entity) {
        return contactPower(entity) > 0;
    }

    /** Strongest signal over the entity's box; very large boxes only check the feet and eye positions. */
    public static int contactPower(LivingEntity entity) {
        // The 0.05 growth lets blocks just touching the box faces count.
        AABB box = entity.getBoundingBox().inflate(0.05);
        // A box over 4 blocks on any axis checks only two positions, which bounds the work for
        // very large entities.
        if (box.getXsize() > 4 || box.getYsize() > 4 || box.getZsize() > 4) {
            return Math.max(signal(entity.level(), entity.blockPosition()),
                    signal(entity.level(), BlockPos.containing(entity.getEyePosition())));
        }
        int max = 0;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            max = Math.max(max, signal(entity.level(), pos));
            // 15 is the top of the clamped range, so the scan stops early once it is reached.
            if (max == 15) return max;
        }
        return max;
    }

    public static BlockPos lightPosition(LivingEntity entity) {
        // The block at the eyes is tried first, then its neighbours in Direction.values() order;
        // null when none is free.
        BlockPos head = BlockPos.containing(entity.getEyePosition());
        if (free(entity.level(), head)) return head;
        for (Direction d : Direction.values()) if (free(entity.level(), head.relative(d))) return head.relative(d);
        return null;
    }

    private static boolean free(Level level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)) return false;
        BlockState state = level.getBlockState(pos);
        // An existing mouth light counts as free, so the light's own block stays usable on later
        // ticks.
        return state.is(Blocks.AIR) || state.is(Blocks.CAVE_AIR) || state.is(Blocks.VOID_AIR)
                || state.is(LightBulbContent.MOUTH_LIGHT.get());
    }

    private LightBulbPower() {
    }
}
