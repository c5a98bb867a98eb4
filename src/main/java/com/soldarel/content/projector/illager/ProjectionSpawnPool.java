/*
 * Picks and rebuilds the mobs carried by projection runes. selectRune draws random registry
 * entries, builds a throwaway mob near the owner, finalizes its spawn and captures it with
 * RuneData, and discards every template in a finally block. restore rebuilds a mob from a rune's
 * stored tag with a new UUID, full health and a scale, places it near a center, and keeps it only
 * when every check passes. Both paths share allowedType and allowedMob for filtering, and
 * findPosition and positionAllowed for placement; neither placement method loads chunks.
 * loadedPath applies the same loaded-chunk test to a movement corridor.
 */
package com.soldarel.content.projector.illager;

import com.soldarel.Soldarel;
import com.soldarel.content.projector.ProjectionEvents;
import com.soldarel.content.projector.RuneData;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

public final class ProjectionSpawnPool {
    /**
     * TYPE_ATTEMPTS bounds the registry draws per selectRune call. POSITION_ATTEMPTS bounds
     * placement tries per mob: the first 8 stay near the origin height and the last 4 use the
     * heightmap.
     */
    public static final int TYPE_ATTEMPTS = 8, POSITION_ATTEMPTS = 12;
    public static final TagKey<EntityType<?>> EXCLUDED =
            TagKey.create(Registries.ENTITY_TYPE, Soldarel.id("projectionist_excluded"));
    private static final MobSpawnType SPAWN_REASON = MobSpawnType.MOB_SUMMONED;

    public static boolean allowedType(@Nullable EntityType<?> type) {
        // Rejects null, non-serializable types, types without default attributes, the listed
        // bosses and utility entities, and anything tagged as a boss or EXCLUDED; three of this
        // mod's own ids are rejected below.
        if (type == null || !type.canSerialize()
                || !DefaultAttributes.hasSupplier(type)
                || type == EntityType.PLAYER || type == EntityType.ARMOR_STAND
                || type == EntityType.ENDER_DRAGON || type == EntityType.WITHER
                || type == EntityType.ELDER_GUARDIAN || type == EntityType.WARDEN
                || type.is(Tags.EntityTypes.BOSSES) || type.is(EXCLUDED)) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return !id.equals(Soldarel.id("projectionist"))
                && !id.equals(Soldarel.id("jade_rabbit"))
                && !id.equals(Soldarel.id("giant_mooncake"));
    }

    public static List<EntityType<?>> candidates() {
        return BuiltInRegistries.ENTITY_TYPE.stream().filter(ProjectionSpawnPool::allowedType).toList();
    }

    public static ItemStack selectRune(Projectionist owner) {
        if (!(owner.level() instanceof ServerLevel level)) return ItemStack.EMPTY;
        RandomSource random = owner.getRandom();
        int entityTypeCount = BuiltInRegistries.ENTITY_TYPE.size();
        // Guards random.nextInt, which throws on a zero bound.
        if (entityTypeCount == 0) return ItemStack.EMPTY;
        for (int attempt = 0; attempt < TYPE_ATTEMPTS; attempt++) {
            Entity template = null;
            try {
                // Draws are uniform over raw registry ids, so a disallowed type uses up one of the
                // eight attempts rather than being redrawn.
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.byId(random.nextInt(entityTypeCount));
                if (!allowedType(type)) continue;
                // The template is never added to the level, and the finally block discards it on
                // every path, including the successful return after capture.
                template = type.create(level);
                if (!(template instanceof Mob mob)) continue;
                if (!allowedMob(mob) || !findPosition(level, mob, owner.position(), random)) continue;
                // Only zombies get group data, which rolls the usual baby odds; every other mob
                // finalizes with null group data.
                SpawnGroupData group = mob instanceof Zombie
                        ? new Zombie.ZombieGroupData(Zombie.getSpawnAsBabyOdds(random), false) : null;
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                        SPAWN_REASON, group);
                // Eligibility, riders and placement are checked again because finalizeSpawn can
                // change the mob, mount it or give it passengers.
                if (!allowedMob(mob) || mob.isPassenger() || mob.isVehicle()
                        || !positionAllowed(level, mob, random)) continue;
                ItemStack rune = RuneData.capture(mob);
                // An empty capture moves on to the next attempt; when all eight fail, EMPTY is
                // returned.
                if (!rune.isEmpty()) return rune;
            } catch (RuntimeException | LinkageError incompatibleCandidate) {
                // A candidate whose entity code fails is skipped instead of ending the selection.
            } finally {
                discardTemplate(template);
            }
        }
        return ItemStack.EMPTY;
    }

    @Nullable
    public static Mob restore(ServerLevel level, ItemStack rune, Vec3 center, RandomSource random) {
        // Restores at full size, that is 100 percent scale.
        return restore(level, rune, center, random, 100);
    }

    /** Restores the mob stored in a rune near the center at the given scale. */
    @Nullable
    public static Mob restore(ServerLevel level, ItemStack rune,
                              Vec3 center, RandomSource random, int scalePercent) {
        Mob candidate = null;
        boolean retained = false;
        try {
            CompoundTag data = RuneData.entityData(rune);
            // A rune without entity data returns null before anything is created.
            if (data.isEmpty()) return null;
            ResourceLocation id = ResourceLocation.tryParse(data.getString("id"));
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
            if (!allowedType(type)) return null;
            Entity created = type.create(level);
            if (!(created instanceof Mob mob)) {
                discardTemplate(created);
                return null;
            }
            candidate = mob;
            mob.load(data);
            // load copies the stored UUID, so each restored mob gets a random one instead, along
            // with no motion and full health.
            mob.setUUID(UUID.randomUUID());
            mob.setDeltaMovement(Vec3.ZERO);
            mob.setHealth(mob.getMaxHealth());
            ProjectionEvents.applyScale(mob, scalePercent);
            if (!allowedMob(mob) || mob.isPassenger() || mob.isVehicle()
                    || !findPosition(level, mob, center, random)) return null;
            // retained is set only after every check passes, so the finally block discards the mob
            // on every null return and on every caught failure.
            retained = true;
            return mob;
        } catch (RuntimeException | LinkageError incompatibleCandidate) {
            return null;
        } finally {
            if (!retained) discardTemplate(candidate);
        }
    }

    private static boolean allowedMob(Mob mob) {
        return allowedType(mob.getType()) && RuneData.eligible(mob) && !mob.isRemoved();
    }

    private static boolean findPosition(ServerLevel level, Mob mob, Vec3 center, RandomSource random) {
        // A non-finite center is rejected before BlockPos.containing converts it.
        if (!Double.isFinite(center.x) || !Double.isFinite(center.y) || !Double.isFinite(center.z))
            return false;
        BlockPos origin = BlockPos.containing(center);
        for (int attempt = 0; attempt < POSITION_ATTEMPTS; attempt++) {
            // The x and z offsets are uniform in -5..5. For attempts 0 to 7, y cycles -1, 0, +1
            // around the origin; for example, attempt 4 gives 4 % 3 - 1 = 0.
            int x = origin.getX() + random.nextInt(11) - 5;
            int z = origin.getZ() + random.nextInt(11) - 5;
            int y = origin.getY() + (attempt < 8 ? attempt % 3 - 1 : 0);
            // The single block is inflated by 16 horizontally, making a 33 by 33 column, which
            // stays under loadedArea's 50-block limit.
            AABB spoolRegion = new AABB(new BlockPos(x, y, z)).inflate(16.0, 0.0, 16.0);
            // Never force chunk loading while searching. The first attempts stay near the
            // origin's height; the later ones use the surface heightmap.
            if (!loadedArea(level, spoolRegion)) continue;
            if (attempt >= 8) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                if (chunk == null) continue;
                // The mob is placed one block above the heightmap its type spawns on, and the spot
                // is rejected when it lies more than 6 blocks from the origin height.
                y = chunk.getHeight(SpawnPlacements.getHeightmapType(mob.getType()), x & 15, z & 15) + 1;
                if (Math.abs(y - origin.getY()) > 6) continue;
            }
            mob.moveTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360.0F, 0.0F);
            if (positionAllowed(level, mob, random)) return true;
        }
        return false;
    }

    private static boolean positionAllowed(ServerLevel level, Mob mob, RandomSource random) {
        AABB box = mob.getBoundingBox();
        // Rejects boxes that are non-finite, empty or oversized, outside build height or the world
        // border, or without a loaded 16-block margin. It also rejects positions that fail vanilla
        // spawn placement or spawn rules under MOB_SUMMONED, that collide, or that are obstructed.
        if (!Double.isFinite(box.minX) || !Double.isFinite(box.minY) || !Double.isFinite(box.minZ)
                || !Double.isFinite(box.maxX) || !Double.isFinite(box.maxY) || !Double.isFinite(box.maxZ)
                || box.getXsize() <= 0.0 || box.getXsize() > 16.0
                || box.getYsize() <= 0.0 || box.getYsize() > 32.0
                || box.getZsize() <= 0.0 || box.getZsize() > 16.0
                || box.minY < level.getMinBuildHeight() || box.maxY >= level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(box)
                || !loadedArea(level, box.inflate(16.0, 0.0, 16.0))
                || !SpawnPlacements.isSpawnPositionOk(mob.getType(), level, mob.blockPosition())
                || !SpawnPlacements.checkSpawnRules(mob.getType(), level, SPAWN_REASON,
                        mob.blockPosition(), random)
                || !level.noCollision(mob)
                || !mob.checkSpawnObstruction(level)) return false;
        return true;
    }

    private static boolean loadedArea(ServerLevel level, AABB area) {
        // Areas wider than 50 blocks are refused. A 50-block span covers at most 5 chunk columns
        // per axis, so at most 25 lookups are made.
        if (!Double.isFinite(area.minX) || !Double.isFinite(area.maxX)
                || !Double.isFinite(area.minZ) || !Double.isFinite(area.maxZ)
                || area.getXsize() > 50.0 || area.getZsize() > 50.0) return false;
        // Shifting right by 4 turns a block coordinate into a chunk coordinate; the arithmetic
        // shift keeps negatives right, so -1 maps to chunk -1.
        int minX = Mth.floor(area.minX) >> 4;
        int maxX = Mth.floor(area.maxX) >> 4;
        int minZ = Mth.floor(area.minZ) >> 4;
        int maxZ = Mth.floor(area.maxZ) >> 4;
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++)
                if (level.getChunkSource().getChunkNow(x, z) == null) return false;
        return true;
    }

    /** True when the corridor toward the destination lies inside the world border and is fully loaded. */
    public static boolean loadedPath(Mob mover, Vec3 destination) {
        if (!(mover.level() instanceof ServerLevel level)
                || !Double.isFinite(destination.x) || !Double.isFinite(destination.y)
                || !Double.isFinite(destination.z)) return false;
        // The bounding box is swept to the destination with a 1-block margin. For example, a
        // 0.6-wide mob travelling 40 blocks along x gives 42.6 and passes, while 49 blocks gives
        // 51.6 and fails the 50-block cap.
        AABB corridor = mover.getBoundingBox()
                .expandTowards(destination.subtract(mover.position())).inflate(1.0);
        return level.getWorldBorder().isWithinBounds(corridor) && loadedArea(level, corridor);
    }

    private static void discardTemplate(@Nullable Entity template) {
        if (template == null) return;
        try {
            // Passengers that were never added to a level are discarded with the template; the
            // template is also dismounted from any vehicle.
            for (Entity passenger : template.getPassengers())
                if (!passenger.isAddedToLevel()) passenger.discard();
            template.stopRiding();
            template.discard();
        } catch (RuntimeException | LinkageError cleanupFailure) {
            // Cleanup failures are ignored so they do not replace the original outcome.
        }
    }

    private ProjectionSpawnPool() {}
}
