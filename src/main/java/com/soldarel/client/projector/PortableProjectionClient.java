/*
 * Keeps client-side caches of projected mob appearances and projector beams, keyed by entity id,
 * and renders them. Server payloads reach the two accept methods through the receivers set in
 * Registration, pass identity and NBT checks, and are stored in APPEARANCES or BEAMS, where each
 * entry builds a no-AI Mob from its NBT on first use. Render hooks draw that mob in place of a
 * living actor or its first-person hands, or as a growing preview at the end of a beam, while the
 * client tick spawns beam particles and drops stale entries. Both maps belong to one ClientLevel
 * through checkWorld and are emptied on logout, player clone or client level unload.
 */
package com.soldarel.client.projector;

import com.soldarel.Soldarel;
import com.soldarel.content.projector.BossSoul;
import com.soldarel.content.projector.PortableProjectionPayloads;
import com.soldarel.content.projector.ProjectorContent;
import com.soldarel.content.projector.RuneData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class PortableProjectionClient {
    /**
     * Cache caps; trim evicts the oldest inserted entry once a map is full, which works because
     * both maps are LinkedHashMaps in insertion order.
     */
    private static final int MAX_APPEARANCES = 128;
    private static final int MAX_BEAMS = 48;
    /**
     * Entity ids can be reused, so every lookup also compares the stored UUID before trusting an
     * entry.
     */
    private static final Map<Integer, Appearance> APPEARANCES = new LinkedHashMap<>();
    private static final Map<Integer, Beam> BEAMS = new LinkedHashMap<>();
    /**
     * Level the two maps belong to; checkWorld empties both maps whenever Minecraft's current
     * level is a different object.
     */
    private static ClientLevel world;
    /**
     * Non-zero while a projected model is being drawn, so the living and hand hooks ignore any
     * event fired during that drawing instead of recursing into it.
     */
    private static int renderDepth;

    @EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // Runs on the main thread after setup: the rune item gets a boss_soul property of 1 or
            // 0 for model overrides, and incoming payloads are routed to the two accept overloads.
            event.enqueueWork(() -> {
                ItemProperties.register(ProjectorContent.RUNE.get(), Soldarel.id("boss_soul"),
                        (stack, level, entity, seed) -> RuneData.isBoss(stack) ? 1f : 0f);
                PortableProjectionPayloads.appearanceReceiver = PortableProjectionClient::accept;
                PortableProjectionPayloads.beamReceiver = PortableProjectionClient::accept;
            });
        }

        @SubscribeEvent
        public static void screens(RegisterMenuScreensEvent event) {
            event.register(ProjectorContent.PORTABLE_MENU.get(),
                    PortableProjectorScreen::new);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // After a resource reload, cached models and failure flags are dropped on the main
            // thread so each entry rebuilds its Mob against the reloaded renderers.
            event.registerReloadListener((ResourceManagerReloadListener)
                    resources -> Minecraft.getInstance().execute(PortableProjectionClient::resetModels));
        }

        private Registration() {
        }
    }

    /**
     * Called at the start of every public entry point, so no entry built for a previous level is
     * ever read against a new one.
     */
    private static void checkWorld() {
        ClientLevel current = Minecraft.getInstance().level;
        if (world != current) {
            APPEARANCES.clear();
            BEAMS.clear();
            world = current;
        }
    }

    /**
     * An empty preview is a removal request, honoured only if the stored UUID matches, so a late
     * clear for a reused id cannot wipe a newer actor's entry. An exact repeat only refreshes
     * receivedAt, which keeps the built model and its failure flags; any change replaces the entry
     * and so forces a rebuild.
     */
    public static void accept(PortableProjectionPayloads.Appearance packet) {
        checkWorld();
        if (!validIdentity(packet.entityId(), packet.entityUuid())) return;
        if (packet.preview().isEmpty()) {
            Appearance previous = APPEARANCES.get(packet.entityId());
            if (previous != null && previous.uuid.equals(packet.entityUuid())) APPEARANCES.remove(packet.entityId());
            return;
        }
        if (!validPreview(packet.preview())) return;
        Appearance previous = APPEARANCES.get(packet.entityId());
        if (previous != null && previous.uuid.equals(packet.entityUuid())
                && previous.preview.equals(packet.preview()) && previous.scale == packet.scalePercent()
                && previous.realistic == packet.realistic()) {
            previous.receivedAt = world.getGameTime();
            return;
        }
        // Makes room before put; replacing an existing id never evicts anything.
        trim(APPEARANCES, MAX_APPEARANCES, packet.entityId());
        APPEARANCES.put(packet.entityId(), new Appearance(packet.entityUuid(), packet.preview(),
                packet.scalePercent(), packet.realistic(), world.getGameTime()));
    }

    /**
     * An inactive packet removes a matching beam. The same preview arriving while its beam is
     * still running is ignored so the animation does not restart; once the duration has passed,
     * the same packet starts a new beam.
     */
    public static void accept(PortableProjectionPayloads.Beam packet) {
        checkWorld();
        if (!validIdentity(packet.entityId(), packet.entityUuid())) return;
        if (!packet.active()) {
            Beam previous = BEAMS.get(packet.entityId());
            if (previous != null && previous.uuid.equals(packet.entityUuid())) BEAMS.remove(packet.entityId());
            return;
        }
        if (!validPreview(packet.preview())) return;
        Beam previous = BEAMS.get(packet.entityId());
        if (previous != null && previous.uuid.equals(packet.entityUuid())
                && previous.preview.equals(packet.preview())
                && world.getGameTime() - previous.startedAt < previous.duration) return;
        trim(BEAMS, MAX_BEAMS, packet.entityId());
        // Duration is clamped to 1..100 ticks, e.g. 0 becomes 1 and 250 becomes 100, so the
        // progress division never sees zero.
        BEAMS.put(packet.entityId(), new Beam(packet.entityUuid(), packet.preview(),
                packet.scalePercent(), packet.realistic(), world.getGameTime(),
                Mth.clamp(packet.duration(), 1, 100)));
    }

    /**
     * Removes the first key in iteration order, the oldest insertion, only when the incoming id is
     * new and the map already holds max entries; e.g. with 128 appearances a new id evicts one and
     * the put brings the count back to 128.
     */
    private static <T> void trim(Map<Integer, T> cache, int max, int incomingId) {
        if (!cache.containsKey(incomingId) && cache.size() >= max) cache.remove(cache.keySet().iterator().next());
    }

    /**
     * An entity that is not loaded yet is accepted, so a packet may arrive before its actor; a
     * loaded entity must be a LivingEntity with the same UUID.
     */
    private static boolean validIdentity(int id, UUID uuid) {
        if (world == null || id < 0 || uuid == null) return false;
        Entity actor = world.getEntity(id);
        return actor == null || actor instanceof LivingEntity && actor.getUUID().equals(uuid);
    }

    /**
     * Tag paired with its nesting depth below the root preview, which is depth 0.
     */
    private record Node(Tag value, int depth) {}

    /**
     * Rejects empty tags, unparsable or player ids and any Passengers key, then walks the whole
     * tag tree depth-first, since removeLast makes the deque a stack. It fails on a tag deeper
     * than 32 or on more than 8192 visited tags, and only then checks the serialized size limit of
     * 16384 bytes.
     */
    private static boolean validPreview(CompoundTag preview) {
        if (preview == null || preview.isEmpty()) return false;
        ResourceLocation id = ResourceLocation.tryParse(preview.getString("id"));
        if (id == null || id.equals(ResourceLocation.withDefaultNamespace("player"))
                || preview.contains("Passengers")) return false;

        ArrayDeque<Node> queue = new ArrayDeque<>();
        queue.add(new Node(preview, 0));
        int visited = 0;
        while (!queue.isEmpty()) {
            Node node = queue.removeLast();
            // visited is incremented before the comparison, so the 8193rd tag of any kind fails
            // the check.
            if (node.depth > 32 || ++visited > 8192) return false;
            if (node.value instanceof CompoundTag compound) {
                for (String key : compound.getAllKeys()) queue.add(new Node(compound.get(key), node.depth + 1));
            } else if (node.value instanceof ListTag list) {
                for (Tag item : list) queue.add(new Node(item, node.depth + 1));
            }
        }
        return preview.sizeInBytes() <= 16384;
    }

    /**
     * Returns a loaded, alive, not removed LivingEntity whose UUID matches the cache entry, or
     * null for anything else.
     */
    private static LivingEntity actor(int id, UUID uuid) {
        Entity actor = world == null ? null : world.getEntity(id);
        return actor instanceof LivingEntity living && living.getUUID().equals(uuid)
                && living.isAlive() && !living.isRemoved() ? living : null;
    }

    /**
     * Runs checkWorld first so a stale map is cleared before it is read; the actor must be alive,
     * living and in the cached level, and the entry's UUID must match the actor's.
     */
    private static Appearance appearance(Entity actor) {
        checkWorld();
        if (!(actor instanceof LivingEntity living) || world == null || actor.level() != world
                || actor.isRemoved() || !living.isAlive()) return null;
        Appearance appearance = APPEARANCES.get(actor.getId());
        return appearance != null && appearance.uuid.equals(actor.getUUID()) ? appearance : null;
    }

    /** True when the actor has a projected appearance that has not failed to render. */
    public static boolean isMorphed(Entity actor) {
        Appearance appearance = appearance(actor);
        return appearance != null && !appearance.failed;
    }

    /**
     * LOWEST priority lets every other handler run first, and a cancelled event is left alone. The
     * event is cancelled, hiding the real actor, only after the preview succeeds and the mesh
     * holds vertices; otherwise the entry is marked failed and later frames draw the normal actor.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void living(RenderLivingEvent.Pre<?, ?> event) {
        if (renderDepth != 0 || event.isCanceled()) return;
        Appearance appearance = appearance(event.getEntity());
        if (appearance == null || appearance.failed) return;
        Mob model = appearance.model();
        if (model == null) return; // One failed morph must not remove the real actor from this frame.

        PortableProjectionMesh mesh = new PortableProjectionMesh();
        // The scale is applied to a detached copy so the event's own stack is not altered; e.g. a
        // stored scale of 150 multiplies each axis by 1.5.
        PoseStack poses = isolated(event.getPoseStack());
        poses.scale(appearance.scale / 100f, appearance.scale / 100f, appearance.scale / 100f);
        renderDepth++;
        try {
            // Syncing motion before drawing makes the model pose, walk and swing like the actor on
            // this frame.
            copyMotion(event.getEntity(), model);
            if (ProjectionRendering.preview(model, event.getEntity().getYRot(), event.getPartialTick(),
                    poses, mesh, 0.2f, appearance.realistic, event.getPackedLight()) && mesh.hasVertices()) {
                mesh.commit(event.getMultiBufferSource());
                event.setCanceled(true);
            } else {
                appearance.failed = true; // Empty models and render hooks are not allowed to go invisible.
            }
        } catch (RuntimeException | LinkageError error) {
            // failed(error) logs only the first failure, then marks the entry so rendering is not
            // retried until a reload reset.
            appearance.failed(error);
        } finally {
            renderDepth--;
        }
    }

    /**
     * Only in first person with a visible local player. Hand failures set handFailed instead of
     * failed, so a broken hand render leaves the third-person morph working and is logged at debug
     * level once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hand(RenderHandEvent event) {
        if (renderDepth != 0 || event.isCanceled()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.isInvisible() || !mc.options.getCameraType().isFirstPerson()) return;
        Appearance appearance = appearance(mc.player);
        if (appearance == null || appearance.failed || appearance.handFailed) return;
        Mob model = appearance.model();
        if (model == null) return;
        renderDepth++;
        try {
            copyMotion(mc.player, model);
            if (PortableProjectionHands.render(model, event, appearance.realistic)) event.setCanceled(true);
        } catch (RuntimeException | LinkageError error) {
            if (!appearance.handFailed) {
                appearance.handFailed = true;
                LoggerFactory.getLogger("Soldarel/PortableProjector")
                        .debug("Cannot render projected first-person hands", error);
            }
        } finally {
            renderDepth--;
        }
    }

    /**
     * Copies current and previous-tick values because rendering interpolates between them with the
     * partial tick; missing the old values would make the model jump each frame.
     */
    static void copyMotion(LivingEntity actor, Mob model) {
        model.setPos(actor.getX(), actor.getY(), actor.getZ());
        model.xo = actor.xo; model.yo = actor.yo; model.zo = actor.zo;
        model.xOld = actor.xOld; model.yOld = actor.yOld; model.zOld = actor.zOld;
        model.setYRot(actor.getYRot()); model.yRotO = actor.yRotO;
        model.setXRot(actor.getXRot()); model.xRotO = actor.xRotO;
        model.yBodyRot = actor.yBodyRot; model.yBodyRotO = actor.yBodyRotO;
        model.yHeadRot = actor.yHeadRot; model.yHeadRotO = actor.yHeadRotO;
        model.tickCount = actor.tickCount;
        model.oAttackAnim = actor.oAttackAnim; model.attackAnim = actor.attackAnim;
        model.swinging = actor.swinging;
        model.swingTime = actor.swingTime;
        model.swingingArm = actor.swingingArm;
        model.hurtTime = actor.hurtTime; model.deathTime = actor.deathTime;
        model.walkDistO = actor.walkDistO; model.walkDist = actor.walkDist;
        // WalkAnimationState is copied through its setters: setting the speed to the actor's
        // previous-tick speed lets update with factor 1 record it as the old speed and advance
        // position by exactly the gap to the actor's position, and the last setSpeed restores the
        // actor's current speed.
        model.walkAnimation.setSpeed(actor.walkAnimation.speed(0.0f));
        model.walkAnimation.update(actor.walkAnimation.position()
                - model.walkAnimation.position(), 1.0f);
        model.walkAnimation.setSpeed(actor.walkAnimation.speed());
        model.setDeltaMovement(actor.getDeltaMovement());
        model.setOnGround(actor.onGround());
        model.setShiftKeyDown(actor.isShiftKeyDown());
        model.setSprinting(actor.isSprinting());
        model.setSwimming(actor.isSwimming());
        model.setPose(actor.getPose());
        model.setInvisible(actor.isInvisible());
        // Models with attack poses show them while the actor swings or while a mob actor is
        // aggressive.
        model.setAggressive(actor.swinging || actor instanceof Mob mob && mob.isAggressive());
    }

    /**
     * New stack seeded with the source's top pose and normal matrices, so transforms pushed on the
     * copy never reach the source.
     */
    private static PoseStack isolated(PoseStack source) {
        PoseStack isolated = new PoseStack();
        isolated.last().pose().set(source.last().pose());
        isolated.last().normal().set(source.last().normal());
        return isolated;
    }

    /**
     * Drawn after particles, in world space: translating by minus the camera position lets beam
     * and preview use absolute coordinates.
     */
    @SubscribeEvent
    public static void beams(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        checkWorld();
        Minecraft mc = Minecraft.getInstance();
        if (world == null || BEAMS.isEmpty()) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        var buffers = mc.renderBuffers().bufferSource();
        PoseStack poses = isolated(event.getPoseStack());
        poses.translate(-camera.x, -camera.y, -camera.z);

        for (Map.Entry<Integer, Beam> entry : BEAMS.entrySet()) {
            Beam beam = entry.getValue();
            LivingEntity actor = actor(entry.getKey(), beam.uuid);
            // Beams more than 64 blocks from the camera are skipped, compared squared to avoid a
            // square root.
            if (actor == null || actor.distanceToSqr(camera) > 64.0d * 64.0d) continue;
            // Age includes the partial tick and a beam stays drawn 5 ticks past its duration; e.g.
            // duration 40 and age 20.5 gives progress 0.5125.
            float age = world.getGameTime() - beam.startedAt + partialTick;
            if (age < 0 || age > beam.duration + 5) continue;
            float progress = Mth.clamp(age / beam.duration, 0f, 1f);
            Mob model = beam.model();
            Vec3 origin = emitter(actor, partialTick);
            // The preview stands 3 blocks along the actor's view and 0.1 up; its center sits half
            // the scaled model height higher, e.g. height 2 and scale 150 give 2 × 150 / 200 =
            // 1.5, or 0.8 without a model.
            Vec3 foot = actor.getPosition(partialTick).add(actor.getViewVector(partialTick).scale(3.0))
                    .add(0, 0.1, 0);
            Vec3 center = foot.add(0, model == null ? 0.8 : model.getBbHeight() * beam.scale / 200.0f, 0);
            PortableProjectorBeam.render(poses,
                    ProjectionRendering.beamBuffers(buffers, BossSoul.isBoss(beam.preview)), origin,
                    center.subtract(origin), progress, (world.getGameTime() % 24000 + partialTick) / 20f);

            if (model != null && !beam.failed) {
                PoseStack previewPoses = isolated(poses);
                previewPoses.translate(foot.x, foot.y, foot.z);
                // Size grows with the square root of progress from 0.2 to 1.0 of the scale, e.g.
                // progress 0.25 and scale 100 give 0.2 + 0.8 × 0.5 = 0.6.
                float size = beam.scale / 100.0f * (0.2f + 0.8f * Mth.sqrt(progress));
                previewPoses.scale(size, size, size);
                // Light comes from the block at the preview center when its chunk is loaded,
                // otherwise the packed full-bright value is used.
                int light = world.hasChunkAt(BlockPos.containing(center))
                        ? LevelRenderer.getLightColor(world, BlockPos.containing(center)) : 0xF000F0;
                PortableProjectionMesh mesh = new PortableProjectionMesh();
                renderDepth++;
                try {
                    // Only tickCount follows the actor here; the beam model otherwise keeps the
                    // neutral pose set when it was built.
                    model.tickCount = actor.tickCount;
                    if (ProjectionRendering.preview(model, actor.getYRot(), partialTick,
                            previewPoses, mesh, 0.2f * progress, beam.realistic, light)) mesh.commit(buffers);
                } catch (RuntimeException | LinkageError error) {
                    beam.failed(error);
                } finally {
                    renderDepth--;
                }
            }
        }
        // Flushes the beam render type once, after every beam has been queued.
        buffers.endBatch(ProjectionRenderTypes.beam());
    }

    /**
     * Emission point sits 0.45 along the look vector, 0.3 below the eyes and 0.28 to the side of
     * the hand in use. The sideways vector points to the actor's right: yaw 0 faces +Z and gives
     * (-1, 0, 0). The right side is chosen when the main arm is right and the main hand is used,
     * or the main arm is left and the off hand is used.
     */
    static Vec3 emitter(LivingEntity actor, float partialTick) {
        Vec3 look = actor.getViewVector(partialTick);
        double yaw = Math.toRadians(Mth.rotLerp(partialTick, actor.yRotO, actor.getYRot()));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        InteractionHand hand = actor.isUsingItem() ? actor.getUsedItemHand() : InteractionHand.MAIN_HAND;
        boolean rightHand = (actor.getMainArm() == HumanoidArm.RIGHT) == (hand == InteractionHand.MAIN_HAND);
        return actor.getEyePosition(partialTick).add(look.scale(0.45))
                .add(right.scale(rightHand ? 0.28 : -0.28)).add(0, -0.3, 0);
    }

    /**
     * Removes appearances via expired, and beams either 5 ticks past their duration or expired.
     * Surviving beams spawn particles at most once per game tick and never while paused, and
     * lastParticles stops a second spawn when game time has not advanced.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        checkWorld();
        if (world == null) return;
        long now = world.getGameTime();
        APPEARANCES.entrySet().removeIf(entry -> expired(entry.getKey(), entry.getValue().uuid,
                entry.getValue().receivedAt, now));
        var iterator = BEAMS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Beam beam = entry.getValue();
            if (now - beam.startedAt > beam.duration + 5 || expired(entry.getKey(), beam.uuid, beam.startedAt, now)) {
                iterator.remove();
                continue;
            }
            LivingEntity actor = actor(entry.getKey(), beam.uuid);
            if (actor == null || Minecraft.getInstance().isPaused() || beam.lastParticles == now) continue;
            beam.lastParticles = now;
            Vec3 origin = emitter(actor, 1f);
            Vec3 look = actor.getViewVector(1f);
            float progress = Mth.clamp((float) (now - beam.startedAt) / beam.duration, 0f, 1f);
            for (int strand = 0; strand < 2; strand++) {
                // Two strands half a 12-tick cycle apart, e.g. now % 12 = 3 gives t = 0.25 and
                // 0.75, spread along a reach growing from 0.65 to 3.0 blocks with progress.
                double t = ((now % 12L) + strand * 6L) / 12.0d;
                Vec3 point = origin.add(look.scale(t * (0.65d + progress * 2.35d)));
                var particle = Minecraft.getInstance().particleEngine.createParticle(new DustParticleOptions(
                        BossSoul.isBoss(beam.preview) ? BossSoul.color() : new Vector3f(0.16f, 0.85f, 1f), 0.6f),
                        point.x, point.y, point.z, 0, 0.005, 0);
                if (particle != null) particle.setLifetime(6);
            }
            // Past 80% progress a soul particle appears every third tick at the 3-block point
            // where the preview stands.
            if (progress > 0.8f && now % 3L == 0L) {
                Vec3 point = origin.add(look.scale(3.0));
                var soul = Minecraft.getInstance().particleEngine.createParticle(ParticleTypes.SOUL,
                        point.x, point.y, point.z, 0, 0.015, 0);
                if (soul != null) {
                    if (BossSoul.isBoss(beam.preview)) soul.setColor(1f, 0.41960785f, 0.5921569f);
                    else soul.setColor(0.2f, 0.9f, 1f);
                    soul.setLifetime(10);
                }
            }
        }
    }

    /**
     * An unloaded entity keeps its entry for up to 200 ticks after the stored time; a loaded one
     * must still match the UUID, be living, alive and not removed.
     */
    private static boolean expired(int id, UUID uuid, long receivedAt, long now) {
        Entity entity = world.getEntity(id);
        return entity == null ? now - receivedAt > 200
                : !entity.getUUID().equals(uuid) || entity.isRemoved()
                        || !(entity instanceof LivingEntity living) || !living.isAlive();
    }

    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        // Ignores server-side levels and entities from any level other than the cached one;
        // entries are removed only when the UUID matches too.
        if (!event.getLevel().isClientSide() || entity.level() != world) return;
        Appearance appearance = APPEARANCES.get(entity.getId());
        if (appearance != null && appearance.uuid.equals(entity.getUUID())) APPEARANCES.remove(entity.getId());
        Beam beam = BEAMS.get(entity.getId());
        if (beam != null && beam.uuid.equals(entity.getUUID())) BEAMS.remove(entity.getId());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void clonePlayer(ClientPlayerNetworkEvent.Clone event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) clear();
    }

    /**
     * Keeps entries but drops built models and both failure flags, so the next render rebuilds
     * each model.
     */
    private static void resetModels() {
        APPEARANCES.values().forEach(Appearance::reset);
        BEAMS.values().forEach(Appearance::reset);
    }

    /**
     * Setting world to null lets the next checkWorld adopt the current level without clearing
     * again.
     */
    public static void clear() {
        APPEARANCES.clear();
        BEAMS.clear();
        world = null;
    }

    /**
     * Per-actor entry: the preview is copied so later changes to the packet tag cannot affect it,
     * scale is clamped to 20..300 percent, and the Mob is built lazily. failed stops further build
     * and render attempts until reset.
     */
    private static class Appearance {
        final UUID uuid;
        final CompoundTag preview;
        final int scale;
        final boolean realistic;
        long receivedAt;
        Mob entity;
        boolean failed;
        boolean handFailed;

        Appearance(UUID uuid, CompoundTag preview, int scale, boolean realistic, long now) {
            this.uuid = uuid;
            this.preview = preview.copy();
            this.scale = Mth.clamp(scale, 20, 300);
            this.realistic = realistic;
            this.receivedAt = now;
        }

        /**
         * Builds the model at most once, from a copy so the stored tag stays as received. Anything
         * that is not a single-part Mob drawn by a LivingEntityRenderer marks the entry failed.
         * Accepted mobs get a random UUID, a zeroed position and rotation, visibility and no AI,
         * so copyMotion or the beam pose starts from a neutral state.
         */
        Mob model() {
            if (failed || entity != null || world == null) return entity;
            try {
                Entity created = EntityType.create(preview.copy(), world).orElse(null);
                if (!(created instanceof Mob mob) || mob.isMultipartEntity()
                        || !(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(mob)
                        instanceof LivingEntityRenderer<?, ?>)) {
                    failed = true;
                    return entity;
                }
                mob.setUUID(UUID.randomUUID());
                mob.setPos(0, 0, 0);
                mob.zOld = mob.yOld = mob.xOld = mob.zo = mob.yo = mob.xo = 0;
                mob.setYRot(0); mob.yHeadRotO = mob.yHeadRot = mob.yBodyRotO = mob.yBodyRot = mob.yRotO = 0;
                mob.setXRot(0); mob.xRotO = 0;
                mob.hurtTime = mob.deathTime = 0;
                mob.setInvisible(false);
                mob.setNoAi(true);
                entity = mob;
            } catch (RuntimeException | LinkageError error) {
                failed(error);
            }
            return entity;
        }

        void reset() {
            entity = null;
            handFailed = failed = false;
        }

        /**
         * Logs only on the first failure of an entry so a model that throws every frame does not
         * flood the log.
         */
        void failed(Throwable error) {
            if (!failed) LoggerFactory.getLogger("Soldarel/PortableProjector")
                    .warn("Cannot render portable appearance for {}; keeping the original actor",
                            preview.getString("id"), error);
            failed = true;
        }
    }

    /**
     * Beam entry: receivedAt and startedAt both hold the arrival time, and duration is already
     * clamped by the caller.
     */
    private static final class Beam extends Appearance {
        final long startedAt;
        final int duration;
        /**
         * Starts at the minimum long so the first tick never equals it and always spawns
         * particles.
         */
        long lastParticles = Long.MIN_VALUE;

        Beam(UUID uuid, CompoundTag preview, int scale, boolean realistic, long now, int duration) {
            super(uuid, preview, scale, realistic, now);
            this.startedAt = now;
            this.duration = duration;
        }
    }

    private PortableProjectionClient() {
    }
}
