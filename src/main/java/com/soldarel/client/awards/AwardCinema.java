/*
 * Keeps client-side state for award gift scenes sent by the server, and drives the local player's
 * camera and input during them. receive runs on the client thread and merges each Scene packet
 * into SCENES, keyed by giver id. Phase 0 is an offer, phase 1 the ceremony that locks the local
 * player, and phase 2 removes a matching scene. reindex rebuilds ACTORS, which maps giver,
 * receiver and witness ids to their scene and is what the public queries read. tick advances a
 * private counter while the game is unpaused, drops or expires stale scenes, and keeps the camera
 * and key lock in step; camera then frames the pair.
 */
package com.soldarel.client.awards;

import com.soldarel.mixin.AwardCinemaCameraAccess;
import com.soldarel.network.AwardPayloads;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AwardCinema {
    /**
     * Shared limit in ticks: a scene with no packet for 200 ticks is dropped, and a ceremony
     * expires once its age or its time in phase reaches 200.
     */
    private static final int TIMEOUT = 200;
    /**
     * SCENES holds at most one scene per giver id. ACTORS is derived from it by reindex and must
     * be rebuilt after every change to SCENES.
     */
    private static final Map<Integer, SceneState> SCENES = new HashMap<>();
    private static final Map<Integer, SceneState> ACTORS = new HashMap<>();
    /**
     * Level the scenes belong to; a different level in receive or tick clears everything.
     */
    private static ClientLevel level;
    /**
     * Local tick count, advanced only while the game is not paused; all scene ages and timers are
     * measured against it.
     */
    private static long ticks;
    /**
     * Earliest tick for the next gift action packet, keeping sends 6 ticks apart.
     */
    private static long nextAction;
    /**
     * State captured when a ceremony starts: the followed scene, the camera type to restore, and
     * the position and tick the intro glide starts from.
     */
    private static SceneState cameraScene;
    private static CameraType previousCamera;
    private static Vec3 introPosition;
    private static long introTick;
    /**
     * Movement and interaction keys released while the ceremony lock holds, built on first use.
     */
    private static KeyMapping[] blockedKeys;

    private AwardCinema() {
    }

    /**
     * Per-giver scene record. Age counts from the packet's reported age plus local ticks since
     * receipt, so a scene joined late starts part way through. phaseTick marks the last phase
     * change, and expired ceremonies stay in SCENES but are left out of ACTORS.
     */
    public static final class SceneState {
        private AwardPayloads.Scene packet;
        private float baseAge;
        private long receivedTick;
        private long phaseTick;
        private boolean expired;

        private SceneState(AwardPayloads.Scene packet) {
            this.packet = packet;
            // Negative ages clamp to 0, and a ceremony packet already at age 200 or more starts
            // out expired.
            baseAge = Math.max(0, packet.age());
            receivedTick = ticks;
            phaseTick = ticks;
            expired = packet.phase() == 1 && baseAge >= TIMEOUT;
        }

        public AwardPayloads.Scene packet() {
            return packet;
        }

        /**
         * Example: received at age 40 when ticks was 1000; at ticks 1010 with partial 0.5 the age
         * is 40 + 10 + 0.5 = 50.5.
         */
        public float age(float partial) {
            return baseAge + ticks - receivedTick + partial;
        }

        public boolean clapping(float partial) {
            float age = age(partial);
            // Clapping covers ceremony ages from 130 up to but not including 170, which is 40
            // ticks.
            return packet.phase() == 1 && age >= 130.0F && age < 170.0F;
        }

        public boolean holdsCertificate(int id, float partial) {
            // During an offer the giver always holds the certificate; in the ceremony it passes to
            // the receiver at age 90.
            if (packet.phase() == 0) {
                return id == packet.giver();
            }
            return age(partial) < 90.0F ? id == packet.giver() : id == packet.receiver();
        }
    }

    public static void receive(AwardPayloads.Scene packet) {
        Minecraft mc = Minecraft.getInstance();
        // Packets arriving off the client thread are re-posted to it, so the static state is only
        // touched there.
        if (!mc.isSameThread()) {
            mc.execute(() -> receive(packet));
            return;
        }
        if (mc.level == null || mc.player == null) {
            return;
        }
        // A packet from a new level clears the old level's scenes first.
        if (level != mc.level) {
            reset();
        }
        level = mc.level;
        SceneState old = SCENES.get(packet.giver());
        // Worked out before SCENES changes. It is true when the local player gives and the offer
        // is new, follows a non-offer phase, or names a different receiver.
        boolean newLocalOffer = packet.phase() == 0 && packet.giver() == mc.player.getId()
                && (old == null || old.packet.phase() != 0
                || old.packet.receiver() != packet.receiver());
        // Phase 2 removes the giver's scene only when the receiver matches; a scene with another
        // receiver stays.
        if (packet.phase() == 2) {
            if (old != null && old.packet.receiver() == packet.receiver()) {
                SCENES.remove(packet.giver());
            }
        } else if (packet.phase() == 0 || packet.phase() == 1) {
            // An existing scene with the same receiver is updated in place unless it would go back
            // from ceremony to offer. That case, and any new receiver, replaces the record, which
            // resets its timers.
            if (old != null && old.packet.receiver() == packet.receiver()
                    && !(old.packet.phase() == 1
                    && packet.phase() == 0)) {
                float currentAge = old.age(0.0F);
                boolean samePhase = old.packet.phase() == packet.phase();
                old.packet = packet;
                // Within one phase the age never goes backwards: a local age of 55 and a packet
                // age of 50 keep 55. A phase change takes the packet age and restarts phaseTick.
                old.baseAge = samePhase ? Math.max(currentAge, packet.age()) : Math.max(0, packet.age());
                old.receivedTick = ticks;
                if (!samePhase) {
                    old.phaseTick = ticks;
                    old.expired = false;
                }
                // A ceremony update at age 200 or more marks it expired, and within the same phase
                // an earlier expiry is kept.
                if (packet.phase() == 1 && old.baseAge >= TIMEOUT) {
                    old.expired = true;
                }
            } else {
                SCENES.put(packet.giver(), new SceneState(packet));
            }
        }
        // A fresh local offer releases use and attack, which clears their held state and any
        // queued clicks.
        if (newLocalOffer) {
            release(mc.options.keyUse);
            release(mc.options.keyAttack);
        }
        reindex();
        updateCamera(mc);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the level, dying or losing the player clears everything and restores the camera.
        if (mc.level == null || mc.player == null || mc.level != level || !mc.player.isAlive()) {
            reset();
            return;
        }
        if (!mc.isPaused()) {
            ticks++;
        }
        boolean changed = false;
        Iterator<SceneState> iterator = SCENES.values().iterator();
        while (iterator.hasNext()) {
            SceneState state = iterator.next();
            // A scene not refreshed for 200 ticks is removed whatever its phase.
            if (ticks - state.receivedTick >= TIMEOUT) {
                iterator.remove();
                changed = true;
                continue;
            }
            // A ceremony expires when its age reaches 200 or it has spent 200 ticks in phase 1.
            if (!state.expired && state.packet.phase() == 1
                    && (state.age(0.0F) >= TIMEOUT || ticks - state.phaseTick >= TIMEOUT)) {
                state.expired = true;
                changed = true;
            }
        }
        if (changed) {
            reindex();
        }
        updateCamera(mc);
        // Keys are cleared on every tick while the lock holds, so held input and queued clicks
        // never carry through it.
        if (ceremonyLocked()) {
            clearKeys();
        }
    }

    /**
     * Givers always map to their scene, and receivers only in phase 1. Witnesses are added in a
     * second pass with putIfAbsent, so a witness never overrides a giver or receiver entry. Among
     * overlapping ceremonies, whichever is iterated first wins.
     */
    private static void reindex() {
        ACTORS.clear();
        for (SceneState state : SCENES.values()) {
            if (!state.expired) {
                ACTORS.put(state.packet.giver(), state);
                if (state.packet.phase() == 1) {
                    ACTORS.put(state.packet.receiver(), state);
                }
            }
        }
        for (SceneState state : SCENES.values()) {
            if (!state.expired && state.packet.phase() == 1) {
                for (int witness : state.packet.witnesses()) {
                    ACTORS.putIfAbsent(witness, state);
                }
            }
        }
    }

    public static SceneState scene(Entity entity) {
        // Entities from any other level than the stored one get null.
        return entity.level() == level ? ACTORS.get(entity.getId()) : null;
    }

    private static SceneState localScene() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null || mc.level != level ? null : ACTORS.get(mc.player.getId());
    }

    public static boolean busy() {
        Minecraft mc = Minecraft.getInstance();
        SceneState state = localScene();
        if (state == null || mc.player == null) {
            return false;
        }
        // The local player is busy as giver in any phase, or as receiver only in the ceremony;
        // being mapped as a witness alone does not count.
        return mc.player.getId() == state.packet.giver()
                || state.packet.phase() == 1
                && mc.player.getId() == state.packet.receiver();
    }

    public static boolean ceremonyLocked() {
        SceneState state = localScene();
        return state != null && state.packet.phase() == 1 && busy();
    }

    public static boolean offering() {
        SceneState state = localScene();
        return state != null && state.packet.phase() == 0 && busy();
    }

    public static SceneState aimedOffer() {
        Minecraft mc = Minecraft.getInstance();
        // An offer can be accepted only with no screen open and no ceremony lock. The crosshair
        // must be on the giver, the offer must be addressed to the local player, and the giver
        // must be within 6 blocks (squared distance 36).
        if (mc.level != level || mc.player == null || mc.screen != null || ceremonyLocked()
                || !(mc.hitResult instanceof EntityHitResult hit)) {
            return null;
        }
        SceneState state = SCENES.get(hit.getEntity().getId());
        return state == null || state.expired || state.packet.phase() != 0
                || state.packet.receiver() != mc.player.getId()
                || mc.player.distanceToSqr(hit.getEntity()) > 36.0D ? null : state;
    }

    public static boolean accept(Entity target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level != level || ceremonyLocked()) {
            return false;
        }
        // Same checks as aimedOffer but for a given target, with no crosshair hit or closed screen
        // needed.
        SceneState state = SCENES.get(target.getId());
        if (state == null || state.expired || state.packet.phase() != 0
                || state.packet.receiver() != mc.player.getId() || target.level() != level
                || mc.player.distanceToSqr(target) > 36.0D) {
            return false;
        }
        action(0, state.packet.giver());
        return true;
    }

    public static void acceptAimed() {
        SceneState state = aimedOffer();
        if (state != null) {
            action(0, state.packet.giver());
        }
    }

    public static void cancelOffer() {
        SceneState state = localScene();
        // Only the local giver of a live offer can cancel, since offering() requires phase 0 and
        // busy().
        if (offering() && state != null) {
            action(1, state.packet.giver());
        }
    }

    private static void action(int action, int giver) {
        // Action 0 accepts and 1 cancels, going by the callers. Sends are limited to one per 6
        // ticks and skipped without a connection.
        if (ticks >= nextAction && Minecraft.getInstance().getConnection() != null) {
            nextAction = ticks + 6L;
            PacketDistributor.sendToServer(new AwardPayloads.GiftAction(action, giver));
        }
    }

    public static boolean suppressHands(LivingEntity entity) {
        SceneState state = scene(entity);
        if (state == null) {
            return false;
        }
        int id = entity.getId();
        // Hands are hidden for the giver in any phase. In the ceremony they are also hidden for
        // the receiver and, while clapping, for every actor mapped to the scene, witnesses
        // included.
        return id == state.packet.giver()
                || state.packet.phase() == 1
                && (id == state.packet.receiver() || state.clapping(0.0F));
    }

    private static void updateCamera(Minecraft mc) {
        SceneState desired = ceremonyLocked() ? localScene() : null;
        // When the followed scene changes, the old camera type is restored first. Entering a
        // ceremony saves the current camera type, position and tick for the intro, and the
        // third-person back view is forced on every call while a scene is followed.
        if (desired != cameraScene) {
            restoreCamera();
            if (desired != null) {
                previousCamera = mc.options.getCameraType();
                introPosition = mc.gameRenderer.getMainCamera().getPosition();
                introTick = ticks;
                cameraScene = desired;
            }
        }
        if (cameraScene != null) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
    }

    private static void restoreCamera() {
        if (previousCamera != null) {
            Minecraft.getInstance().options.setCameraType(previousCamera);
        }
        previousCamera = null;
        cameraScene = null;
        introPosition = null;
    }

    public static void reset() {
        // Keys are cleared only when a scene was being followed, before the camera is restored.
        if (cameraScene != null) {
            clearKeys();
        }
        restoreCamera();
        SCENES.clear();
        ACTORS.clear();
        level = null;
        nextAction = 0L;
        AwardCinemaPoses.restoreAll();
    }

    public static void camera(Camera camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        SceneState state = cameraScene;
        // Takes over only for the followed ceremony and only when the camera is attached to the
        // local player.
        if (state == null || !ceremonyLocked() || mc.level != level || camera.getEntity() != mc.player) {
            return;
        }

        Entity giver = level.getEntity(state.packet.giver());
        Entity receiver = level.getEntity(state.packet.receiver());
        Vec3 giverPos = giver == null ? state.packet.giverPos() : giver.getPosition(partial);
        // When the receiver entity isn't loaded, its position is interpolated along the packet's
        // path between ages 30 and 70; for example, age 50 gives smooth(0.5) = 0.5, the midpoint.
        Vec3 receiverPos = receiver == null
                ? state.packet.receiverStart().lerp(state.packet.receiverEnd(), smooth((state.age(partial) - 30.0F) / 40.0F))
                : receiver.getPosition(partial);
        // The view aims 1.15 above the midpoint of the pair. The camera sits to the side of the
        // approach direction, which falls back to +Z when the two points are nearly the same.
        Vec3 focus = giverPos.lerp(receiverPos, 0.5D).add(0.0D, 1.15D, 0.0D);
        Vec3 approach = state.packet.receiverEnd().subtract(state.packet.giverPos()).multiply(1.0D, 0.0D, 1.0D);
        if (approach.lengthSqr() < 0.01D) {
            approach = new Vec3(0.0D, 0.0D, 1.0D);
        }
        approach = approach.normalize();
        Vec3 side = new Vec3(-approach.z, 0.0D, approach.x);
        // Side distance grows with the pair's separation and is clamped: 2 blocks apart gives 2 ×
        // 0.7 + 3.1 = 4.5, while 0 apart gives 3.1, raised to 3.7.
        double distance = Mth.clamp(giverPos.distanceTo(receiverPos) * 0.70D + 3.10D, 3.70D, 6.50D);
        Vec3 target = focus.add(side.scale(distance)).add(approach.scale(-0.45D)).add(0.0D, 0.75D, 0.0D);
        // The intro glides from the camera position at ceremony start to the target over 24 ticks.
        // It is skipped when that start lies more than 32 blocks from the focus.
        Vec3 start = introPosition == null || introPosition.distanceToSqr(focus) > 32.0D * 32.0D
                ? target : introPosition;
        Vec3 position = start.lerp(target, smooth((ticks - introTick + partial) / 24.0F));
        Vec3 view = focus.subtract(position);
        double length = view.length();
        if (length < 0.05D) {
            return;
        }
        // Yaw and pitch point at the focus. The camera is then placed at the focus and moved back
        // by the distance the zoom check returns, less 0.08 and never negative.
        float yaw = (float) (Mth.atan2(-view.x, view.z) * (180.0F / (float) Math.PI));
        float pitch = (float) (-Mth.atan2(view.y, view.horizontalDistance()) * (180.0F / (float) Math.PI));
        AwardCinemaCameraAccess access = (AwardCinemaCameraAccess) camera;
        access.soldarel$awardRotation(yaw, pitch, 0.0F);
        access.soldarel$awardPosition(focus);
        float allowed = access.soldarel$awardMaxZoom((float) length);
        access.soldarel$awardMove(-Math.max(0.0F, allowed - 0.08F), 0.0F, 0.0F);
    }

    public static float smooth(float value) {
        // Smoothstep on a value clamped to 0..1: for example 0.25 gives 0.0625 × 2.5 = 0.15625.
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    public static void clearKeys() {
        Minecraft mc = Minecraft.getInstance();
        if (blockedKeys == null) {
            Options options = mc.options;
            blockedKeys = new KeyMapping[]{options.keyUp, options.keyDown, options.keyLeft, options.keyRight,
                    options.keyJump, options.keyShift, options.keySprint, options.keyAttack, options.keyUse,
                    options.keyPickItem, options.keyDrop, options.keySwapOffhand, options.keyInventory,
                    options.keyTogglePerspective, options.keySaveHotbarActivator, options.keyLoadHotbarActivator};
        }
        for (KeyMapping key : blockedKeys) {
            release(key);
        }
        // The hotbar slot keys are released on every call as well as the cached list.
        for (KeyMapping hotbar : mc.options.keyHotbarSlots) {
            release(hotbar);
        }
    }

    private static void release(KeyMapping key) {
        // Clears both the held flag and every queued click, so neither a hold nor a press made
        // before the call acts afterwards.
        key.setDown(false);
        while (key.consumeClick()) {
        }
    }
}
