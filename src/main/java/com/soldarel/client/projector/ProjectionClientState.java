/*
 * Tracks, on the client, which entities server payloads have marked as projections, and the
 * particle trails drawn after a capture. Each public entry point except removed first calls
 * checkWorld. When the client's level object changes, checkWorld wipes both maps and the preview
 * cache, so records never outlive the level they were keyed in. Entity ids are always paired with
 * UUIDs, and a record counts only while both still match. tick expires stale bindings and advances
 * each trail, while removed and clear drop records early.
 */
package com.soldarel.client.projector;

import com.soldarel.content.projector.ProjectionPayloads;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ProjectionClientState {
    /**
     * receivedAt is the game time of the marking payload, which tick uses to expire bindings whose
     * entity never loads; flags keeps only the payload's low four bits.
     */
    private record Binding(UUID uuid, long receivedAt, int flags) { }

    /**
     * Keyed by network entity id; the stored UUID guards against an id being reused by another
     * entity.
     */
    private static final Map<Integer, Binding> PROJECTIONS = new HashMap<>();
    /**
     * Keyed by victim UUID; insertion order lets capture evict the oldest trail once 128 are held.
     */
    private static final Map<UUID, CaptureTrail> CAPTURES = new LinkedHashMap<>();
    private static ClientLevel world;

    private static void checkWorld() {
        ClientLevel current = Minecraft.getInstance().level;
        // Compares by reference, so even a reload into a same-named level counts as a change.
        if (world != current) {
            PROJECTIONS.clear();
            CAPTURES.clear();
            PreviewEntities.clear();
            world = current;
        }
    }

    public static void accept(ProjectionPayloads.State payload) {
        checkWorld();
        if (world == null || payload.entityId() < 0) return;
        Entity entity = world.getEntity(payload.entityId());
        // An entity not yet loaded on the client is still accepted, and later UUID checks decide
        // whether the binding applies; a loaded entity with a different UUID means the payload is
        // about something else.
        if (entity != null && !entity.getUUID().equals(payload.entityUuid())) return;
        if (payload.projection()) {
            PROJECTIONS.put(payload.entityId(),
                    new Binding(payload.entityUuid(), world.getGameTime(), payload.flags() & 0xf));
        } else {
            Binding previous = PROJECTIONS.get(payload.entityId());
            // Removal requires a matching UUID, so a stale unmark for a reused id cannot drop a
            // newer binding.
            if (previous != null && previous.uuid().equals(payload.entityUuid()))
                PROJECTIONS.remove(payload.entityId());
        }
    }

    public static boolean isProjection(Entity entity) {
        checkWorld();
        if (entity == null || entity.level() != world || entity.isRemoved()) return false;
        Binding binding = PROJECTIONS.get(entity.getId());
        return binding != null && binding.uuid().equals(entity.getUUID());
    }

    public static int flags(Entity entity) {
        // isProjection has just proven the entry exists, so get cannot return null; for example
        // flags 3 makes an entity both realistic and exhibit.
        return isProjection(entity) ? PROJECTIONS.get(entity.getId()).flags() : 0;
    }

    public static boolean isRealistic(Entity entity) {
        return (flags(entity) & 1) != 0;
    }

    public static boolean isExhibit(Entity entity) {
        return (flags(entity) & 2) != 0;
    }

    public static void capture(ProjectionPayloads.Capture payload) {
        checkWorld();
        // The coordinates become the trail's source point, so NaN or infinite values are refused.
        if (world == null || !Double.isFinite(payload.x()) || !Double.isFinite(payload.y())
                || !Double.isFinite(payload.z())) return;
        Entity victim = world.getEntity(payload.victimId());
        Entity owner = world.getEntity(payload.ownerId());
        if ((victim != null && !victim.getUUID().equals(payload.victimUuid()))
                || (owner != null && !owner.getUUID().equals(payload.ownerUuid()))
                || CAPTURES.containsKey(payload.victimUuid())) return;
        // With 128 trails held, the first key in insertion order (the oldest) is removed before
        // the put, so the map never exceeds 128.
        if (CAPTURES.size() >= 128)
            CAPTURES.remove(CAPTURES.keySet().iterator().next());
        CAPTURES.put(payload.victimUuid(), new CaptureTrail(payload));
    }

    public static float captureAlpha(LivingEntity entity, float partialTick) {
        checkWorld();
        if (entity.level() != world) return 1.0f;
        CaptureTrail trail = CAPTURES.get(entity.getUUID());
        // The victim id must also match, because the map is keyed by UUID alone.
        if (trail == null || trail.payload.victimId() != entity.getId()) return 1.0f;
        // A living entity stays opaque until it dies; then age 10 and partialTick 0.5 give 1 -
        // 10.5/20 = 0.475, and from age 20 onward alpha is 0.
        if (entity.isAlive() && entity.deathTime == 0) return 1.0f;
        return 1.0f - Mth.clamp((trail.age + partialTick) / 20.0f, 0.0f, 1.0f);
    }

    public static void tick() {
        checkWorld();
        Minecraft mc = Minecraft.getInstance();
        // While paused nothing expires and no trail ages.
        if (world == null || mc.isPaused()) return;
        PROJECTIONS.entrySet().removeIf(entry -> {
            Entity entity = world.getEntity(entry.getKey());
            // A binding whose entity is not loaded is kept for 200 game ticks after receipt; a
            // loaded entity that is removed or carries another UUID drops it at once.
            return entity == null ? world.getGameTime() - entry.getValue().receivedAt() > 200L
                    : entity.isRemoved() || !entity.getUUID().equals(entry.getValue().uuid());
        });
        Iterator<CaptureTrail> iterator = CAPTURES.values().iterator();
        while (iterator.hasNext())
            if (!iterator.next().tick(mc)) iterator.remove();
    }

    public static void removed(Entity entity) {
        if (entity.level() != world) return;
        Binding binding = PROJECTIONS.get(entity.getId());
        if (binding != null && binding.uuid().equals(entity.getUUID()))
            PROJECTIONS.remove(entity.getId());
        // Trails owned by the removed entity end too, since their destination is that entity's
        // offhand.
        CAPTURES.values().removeIf(trail -> trail.payload.ownerId() == entity.getId()
                && trail.payload.ownerUuid().equals(entity.getUUID()));
    }

    public static void clear() {
        PROJECTIONS.clear();
        CAPTURES.clear();
        PreviewEntities.clear();
        world = null;
    }

    /**
     * Returns a point 0.4 blocks ahead of the eyes and 0.38 below, shifted 0.28 sideways along a
     * yaw-derived horizontal vector (0.017453292 converts degrees to radians), with the sign
     * chosen by main arm.
     */
    private static Vec3 offhand(Player player) {
        Vec3 forward = player.getViewVector(1.0f);
        Vec3 right = new Vec3(-Mth.cos(player.getYRot() * 0.017453292f), 0.0,
                -Mth.sin(player.getYRot() * 0.017453292f));
        double side = player.getMainArm() == HumanoidArm.RIGHT ? -0.28 : 0.28;
        return player.getEyePosition().add(forward.scale(0.4)).add(right.scale(side)).add(0.0, -0.38, 0.0);
    }

    private static final class CaptureTrail {
        private final ProjectionPayloads.Capture payload;
        private final Vec3 source;
        private int age;

        private CaptureTrail(ProjectionPayloads.Capture payload) {
            this.payload = payload;
            this.source = new Vec3(payload.x(), payload.y(), payload.z());
        }

        private boolean tick(Minecraft mc) {
            Entity entity = world.getEntity(payload.ownerId());
            // A loaded owner with the wrong UUID ends the trail; an unloaded owner keeps it alive
            // but draws nothing until its age runs out.
            if (entity != null && !entity.getUUID().equals(payload.ownerUuid())) return false;
            // age is incremented before the check, so a trail lives 40 ticks.
            if (++age > 40) return false;
            if (!(entity instanceof Player owner)) return true;
            Vec3 destination = offhand(owner);
            for (int strand = 0; strand < 4; strand++) {
                // The four strands lag 0.55 tick apart; at age 20, strand 2 gives t = (20 -
                // 1.1)/40 = 0.4725.
                float t = Mth.clamp((age - strand * 0.55f) / 40.0f, 0.0f, 1.0f);
                // Each strand turns 2.5 times along the path, a quarter turn apart; radius and
                // upward arc both peak at t = 0.5, at 0.23 and 0.48 blocks.
                double angle = t * Math.PI * 5.0 + strand * Math.PI / 2.0;
                double radius = Math.sin(t * Math.PI) * 0.23;
                Vec3 point = source.lerp(destination, t).add(
                        Math.cos(angle) * radius, Math.sin(t * Math.PI) * 0.48, Math.sin(angle) * radius);
                Vector3f color = new Vector3f(0.1f, Mth.lerp(t, 0.65f, 0.95f), Mth.lerp(t, 1.0f, 0.72f));
                Particle dust = mc.particleEngine.createParticle(new DustParticleOptions(color, 0.65f),
                        point.x, point.y, point.z, 0.0, 0.0, 0.0);
                if (dust != null) dust.setLifetime(4);
                // Only strand 0 adds a soul particle, on even ages.
                if (strand == 0 && age % 2 == 0) {
                    Particle soul = mc.particleEngine.createParticle(ParticleTypes.SOUL,
                            point.x, point.y, point.z, 0.0, 0.006, 0.0);
                    if (soul != null) { soul.setColor(color.x, color.y, color.z); soul.setLifetime(5); }
                }
            }
            return true;
        }
    }

    private ProjectionClientState() { }
}
