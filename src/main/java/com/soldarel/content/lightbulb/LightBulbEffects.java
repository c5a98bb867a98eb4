/*
 * Finds placed bulb blocks near a point whose stored item carries the daylight or fresh
 * enchantment, and decides whether a point is lit by them, with reach set by the block's power and
 * a clear line of sight. illuminate applies the daylight effect around one bulb: spiders it can
 * see are marked calm and drop a player target, and undead it can see that are not wet are set on
 * fire. Three server-side handlers keep the spider state: calm spiders may not pick a player
 * target, damage from a living attacker turns calm into provoked, and a check every 20 ticks
 * clears both flags once the spider's eyes leave daylight. Both flags live in the spider's
 * persistent data, which these handlers and illuminate share.
 */
package com.soldarel.content.lightbulb;

import com.soldarel.Soldarel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Daylight and fresh-air enchantment effects of placed and worn bulbs.
 */
@EventBusSubscriber(modid = "soldarel")
public final class LightBulbEffects {
    public static final ResourceKey<Enchantment> DAYLIGHT = key("daylight_lamp");
    public static final ResourceKey<Enchantment> FRESH = key("fresh_lamp");

    /**
     * Keys in the spider's persistent data: CALM blocks player targeting, and PROVOKED keeps a
     * spider from being calmed again until it leaves daylight.
     */
    private static final String CALM = "BulbDaylightCalm";
    private static final String PROVOKED = "BulbDaylightProvoked";

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Soldarel.id(name));
    }

    /**
     * power is the block's LEVEL value, so a power 4 bulb has radius 5 and reaches points within 5
     * blocks of its block center that it can see.
     */
    public record Source(BlockPos pos, Vec3 center, int power, boolean daylight, boolean fresh) {
        public int radius() {
            return power + 1;
        }

        public boolean reaches(Level level, Vec3 point) {
            // Distances are compared squared; the raycast in visible runs only when the cheaper
            // distance check passes.
            return center.distanceToSqr(point) <= radius() * radius() && visible(level, center, point);
        }
    }

    /**
     * Only a positive level counts, and a stack with no enchantment component reads as the empty
     * set and returns false.
     */
    public static boolean has(ItemStack stack, ResourceKey<Enchantment> key) {
        for (var entry : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet()) {
            if (entry.getKey().is(key) && entry.getIntValue() > 0) return true;
        }
        return false;
    }

    public static List<Source> sources(Level level, Vec3 point) {
        var result = new ArrayList<Source>();
        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. point.x = 100 gives
        // 84 >> 4 = 5 up to 116 >> 4 = 7, so chunks 5 to 7 are scanned.
        int minX = Mth.floor(point.x - 16) >> 4;
        int maxX = Mth.floor(point.x + 16) >> 4;
        int minZ = Mth.floor(point.z - 16) >> 4;
        int maxZ = Mth.floor(point.z + 16) >> 4;

        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            // Neither branch loads a chunk: the server asks only for chunks already loaded, the
            // client passes false to getChunk, and absent chunks are skipped.
            var chunk = level instanceof ServerLevel server
                    ? server.getChunkSource().getChunkNow(x, z)
                    : level.getChunkSource().getChunk(x, z, false);
            if (chunk == null) continue;
            for (var entry : chunk.getBlockEntities().entrySet()) {
                if (!(entry.getValue() instanceof LightBulbBlockEntity bulb) || bulb.isRemoved()) continue;
                BlockState state = chunk.getBlockState(entry.getKey());
                // Only the placed bulb and mouth light blocks count, so a bulb block entity whose
                // block has been replaced is ignored.
                if (!state.is(LightBulbContent.BLOCK.get()) && !state.is(LightBulbContent.MOUTH_LIGHT.get())) continue;
                int power = state.getValue(LightBulbBlock.LEVEL);
                // Zero-level bulbs are skipped, and LIT is checked only on states that have that
                // property.
                if (power <= 0 || (state.hasProperty(LightBulbBlock.LIT) && !state.getValue(LightBulbBlock.LIT))) continue;

                Vec3 center = entry.getKey().getCenter();
                // 289 is 17 squared, a coarse cut on the center distance; reaches still applies
                // each bulb's own radius.
                if (center.distanceToSqr(point) > 289) continue;
                ItemStack item = bulb.item();
                boolean day = has(item, DAYLIGHT);
                boolean fresh = has(item, FRESH);
                // Bulbs with neither enchantment are dropped, so callers only see sources that
                // have an effect.
                if (day || fresh) result.add(new Source(entry.getKey(), center, power, day, fresh));
            }
        }
        return result;
    }

    /**
     * Stops at the first daylight source that reaches the point; each call rescans the chunks
     * through sources.
     */
    public static boolean daylightAt(Level level, Vec3 point) {
        for (var source : sources(level, point)) {
            if (source.daylight() && source.reaches(level, point)) return true;
        }
        return false;
    }

    public static boolean freshAt(Level level, Vec3 point) {
        for (var source : sources(level, point)) {
            if (source.fresh() && source.reaches(level, point)) return true;
        }
        return false;
    }

    /**
     * Any chunk under the x/z span between the points that is not loaded makes the answer false,
     * so an unloaded gap counts as blocked. The check uses from's height.
     */
    public static boolean visible(Level level, Vec3 from, Vec3 to) {
        int minX = Mth.floor(Math.min(from.x, to.x)) >> 4;
        int maxX = Mth.floor(Math.max(from.x, to.x)) >> 4;
        int minZ = Mth.floor(Math.min(from.z, to.z)) >> 4;
        int maxZ = Mth.floor(Math.max(from.z, to.z)) >> 4;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            if (!level.hasChunkAt(new BlockPos(x << 4, Mth.floor(from.y), z << 4))) return false;
        }

        // The block holding the start point gets an empty shape when it is a bulb or mouth light,
        // so a ray traced from a bulb's center is not stopped by the bulb itself.
        BlockPos origin = BlockPos.containing(from);
        ClipContext context = new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()) {
            @Override
            public VoxelShape getBlockShape(BlockState state, BlockGetter world, BlockPos pos) {
                if (pos.equals(origin) && (state.is(LightBulbContent.BLOCK.get()) || state.is(LightBulbContent.MOUTH_LIGHT.get()))) {
                    return Shapes.empty();
                }
                return super.getBlockShape(state, world, pos);
            }
        };
        // The ray tests collision shapes and ignores fluids; MISS means nothing blocked it before
        // the end point.
        return level.clip(context).getType() == HitResult.Type.MISS;
    }

    /** Calms spiders and sets visible undead on fire within reach of a daylight bulb. */
    public static void illuminate(ServerLevel level, Vec3 center, int power, ItemStack item) {
        if (!has(item, DAYLIGHT)) return;
        int radius = power + 1;
        // The box is grown by the radius and then cut to a sphere, keeping only living spiders and
        // entities tagged undead.
        var entities = level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                e -> e.isAlive() && e.distanceToSqr(center) <= radius * radius
                        && (e instanceof Spider || e.getType().is(EntityTypeTags.UNDEAD)));
        // At most 128 entities are handled per call, taken in list order, each needing its own
        // raycast to the eyes.
        for (var e : entities.stream().limit(128).toList()) {
            if (!visible(level, center, e.getEyePosition())) continue;
            if (e instanceof Spider spider) {
                var tag = spider.getPersistentData();
                // A provoked spider is not calmed again; a calm spider drops only a player target
                // and stops its path, while other targets are kept.
                if (!tag.getBoolean(PROVOKED)) {
                    tag.putBoolean(CALM, true);
                    if (spider.getTarget() instanceof Player) {
                        spider.setTarget(null);
                        spider.getNavigation().stop();
                    }
                }
            } else if (!e.fireImmune() && !e.isInWaterOrRain()) {
                e.igniteForSeconds(5);
            }
        }
    }

    /**
     * Server only: while a spider is calm and not provoked, a new player target is replaced with
     * null, and other targets go through.
     */
    @SubscribeEvent
    public static void targeting(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Spider spider) || spider.level().isClientSide) return;
        if (event.getNewAboutToBeSetTarget() instanceof Player
                && spider.getPersistentData().getBoolean(CALM)
                && !spider.getPersistentData().getBoolean(PROVOKED)) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * LOWEST priority runs after other handlers, so the amount checked is the one they left; any
     * positive hit whose source entity is living moves a calm spider to provoked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Spider spider) || spider.level().isClientSide) return;
        if (event.getSource().getEntity() instanceof LivingEntity
                && spider.getPersistentData().getBoolean(CALM)
                && event.getAmount() > 0) {
            spider.getPersistentData().remove(CALM);
            spider.getPersistentData().putBoolean(PROVOKED, true);
        }
    }

    @SubscribeEvent
    public static void spiderTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Spider spider) || spider.level().isClientSide) return;
        // tickCount % 20 limits the daylight check, which scans chunks and raycasts, to once a
        // second per spider.
        if (spider.tickCount % 20 != 0) return;
        var tag = spider.getPersistentData();
        // Both flags are cleared once the spider's eyes are out of daylight, so a provoked spider
        // can be calmed again later.
        if ((tag.getBoolean(CALM) || tag.getBoolean(PROVOKED))
                && !daylightAt(spider.level(), spider.getEyePosition())) {
            tag.remove(CALM);
            tag.remove(PROVOKED);
        }
    }

    private LightBulbEffects() {
    }
}
