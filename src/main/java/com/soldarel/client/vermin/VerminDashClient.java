/*
 * Runs the client side of the dash. It detects a double tap on a movement key and sends a dash
 * request to the server, applies dash states that the server sends back, and steers the local
 * player while a dash runs. Incoming states reach accept, which client setup installs as the
 * payload receiver. The tick handler then ages each state in VerminDashPayload.clientStates and
 * drops it ten ticks after its duration ends. During a dash, movement input is zeroed and each
 * tracked dash is drawn as two spinning spin-attack boxes. Key, tap and age bookkeeping is reset
 * when the level object changes or the player logs out.
 */
package com.soldarel.client.vermin;

import com.soldarel.content.vermin.VerminDash;
import com.soldarel.content.vermin.VerminDashPayload;
import com.soldarel.content.vermin.VerminMorph;
import com.soldarel.content.vermin.VerminNecklaceContent;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.SpinAttackEffectLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class VerminDashClient {
    /**
     * Whether each of the four keys (forward, back, left, right) was held on the previous tick, so
     * only the press edge counts.
     */
    private static final boolean[] DOWN = new boolean[4];
    /**
     * Tick of each key's last unconsumed press. The value -100 keeps any first press from landing
     * inside the 7-tick window, because ticks never goes below 0.
     */
    private static final int[] TAPPED = {-100, -100, -100, -100};
    /**
     * Ticks since each dashing entity's state was received, keyed by UUID. An active state resets
     * it to 0, and each unpaused tick advances it.
     */
    private static final Map<UUID, Integer> AGES = new HashMap<>();
    /**
     * Baked box part of the vanilla spin-attack effect model, shared by every dash drawn in
     * render.
     */
    private static final ModelPart BOX = SpinAttackEffectLayer.createLayer()
            .bakeRoot().getChild("box");
    /**
     * Level object seen on the previous tick; any change to it, including to or from null, clears
     * all dash bookkeeping.
     */
    private static ClientLevel world;
    /**
     * Count of unpaused client ticks, the clock used for double-tap timing.
     */
    private static int ticks;

    /**
     * Ignores a state unless the client is in its dimension and the entity id still maps to a
     * living entity with the same UUID. For the local player, a start snaps the position and sets
     * speed to 0.8 blocks per tick, the same step tick uses. A stop halts the player.
     */
    private static void accept(VerminDashPayload.State state) {
        var client = Minecraft.getInstance();
        if (client.level == null
                || !client.level.dimension().location().equals(state.dimension())) return;
        var entity = client.level.getEntity(state.entityId());
        if (!(entity instanceof LivingEntity living)
                || !entity.getUUID().equals(state.uuid())) return;
        if (state.active()) {
            // A start is dropped when VerminDashPayload.clientActive rejects the entity, so no age
            // or spin is recorded for it.
            if (!VerminDashPayload.clientActive(living)) return;
            // Restarting the age at 0 makes the expiry in tick count from this message.
            AGES.put(state.uuid(), 0);
            VerminDash.spin(living, true);
            if (living == client.player) {
                living.setPos(state.position());
                living.setDeltaMovement(state.direction().scale(.8));
            }
        } else {
            AGES.remove(state.uuid());
            VerminDash.spin(living, false);
            if (living == client.player) living.setDeltaMovement(Vec3.ZERO);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        var client = Minecraft.getInstance();
        if (world != client.level) {
            clear();
            world = client.level;
        }
        // Paused ticks neither advance the clock nor age dashes, so a dash resumes where it
        // stopped.
        if (client.isPaused()) return;
        ticks++;
        if (client.player == null || client.level == null) return;
        var keys = new KeyMapping[] {
                client.options.keyUp, client.options.keyDown,
                client.options.keyLeft, client.options.keyRight};
        // A second press of the same movement key within 7 ticks requests a dash.
        for (int i = 0; i < 4; i++) {
            boolean down = keys[i].isDown();
            if (down && !DOWN[i]) {
                // Example: taps at ticks 40 and 46 give 46 - 40 = 6 <= 7, so Request(i) is sent
                // with the key index 0-3. The press must also come with no screen open, while
                // morphed with the necklace worn, not burrowing and not already dashing.
                if (client.screen == null
                        && VerminMorph.active(client.player)
                        && VerminNecklaceContent.worn(client.player)
                        && !VerminBurrowClient.active()
                        && !VerminDash.active(client.player)
                        && ticks - TAPPED[i] <= 7) {
                    PacketDistributor.sendToServer(
                            new VerminDashPayload.Request(i));
                    // Consuming the tap means a third quick press starts a new pair instead of
                    // dashing again.
                    TAPPED[i] = -100;
                } else {
                    // A press that does not dash, including one blocked by the conditions, becomes
                    // the new first tap.
                    TAPPED[i] = ticks;
                }
            }
            // Updated on every tick, pressed or not, so the edge check compares against the real
            // previous state.
            DOWN[i] = down;
        }
        for (var state : VerminDashPayload.clientStates()) {
            // A state with no recorded age starts at 1 here.
            int age = AGES.merge(state.uuid(), 1, Integer::sum);
            var entity = client.level.getEntity(state.entityId());
            // Example: a 20-tick dash is kept until its age reaches 31, then it is forgotten and
            // its spin stopped.
            if (age > state.ticks() + 10) {
                VerminDashPayload.forget(state.uuid());
                AGES.remove(state.uuid());
                if (entity instanceof LivingEntity living)
                    VerminDash.spin(living, false);
                continue;
            }
            // Only the local player's own dash is steered; other entities' motion is left to the
            // server.
            if (entity != client.player
                    || !client.player.getUUID().equals(state.uuid())) continue;
            VerminDash.spin(client.player, true);
            // Example: with a total distance of 4 at age 3, the player has 4 - 2 * 0.8 = 2.4 left.
            // Speed stays 0.8 until a final shorter step, then drops to 0.
            double remaining = Math.max(0, VerminDash.distance(state.level())
                    - Math.max(0, age - 1) * .8);
            client.player.setDeltaMovement(state.direction()
                    .scale(Math.min(.8, remaining)));
            // Fall distance is reset on every dash tick, so any later fall is measured from where
            // the dash left off.
            client.player.fallDistance = 0;
        }
    }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        // Zeroes movement and jump input during a dash, so player steering cannot override the
        // velocity that tick sets.
        if (!VerminDash.active(event.getEntity())) return;
        var in = event.getInput();
        in.leftImpulse = 0;
        in.forwardImpulse = 0;
        in.jumping = in.right = in.left = in.down = in.up = false;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        var client = Minecraft.getInstance();
        if (client.level == null) return;
        var buffers = client.renderBuffers().bufferSource();
        var type = RenderType.entityCutoutNoCull(SpinAttackEffectLayer.TEXTURE);
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        var camera = event.getCamera().getPosition();
        for (var state : VerminDashPayload.clientStates()) {
            // Skips states whose entity is gone, has been replaced under the same id, or is in
            // another dimension.
            if (!(client.level.getEntity(state.entityId())
                    instanceof LivingEntity living)
                    || !living.getUUID().equals(state.uuid())
                    || !state.dimension().equals(
                    client.level.dimension().location())) continue;
            var pose = event.getPoseStack();
            pose.pushPose();
            try {
                var position = living.getPosition(partial);
                // Centres the effect on the entity's interpolated mid-height, relative to the
                // camera.
                pose.translate(position.x - camera.x,
                        position.y + living.getBbHeight() * .5 - camera.y,
                        position.z - camera.z);
                var direction = state.direction();
                // Turns the model's up axis along the horizontal dash direction, so the boxes spin
                // around the line of travel.
                pose.mulPose(new Quaternionf().rotationTo(
                        0, 1, 0, (float) direction.x, 0, (float) direction.z));
                // Scale follows the entity's width, clamped to 0.4-2; a 0.6-wide entity draws at
                // 0.6.
                float scale = Math.max(.4F,
                        Math.min(2, living.getBbWidth()));
                pose.scale(scale, scale, scale);
                int light = LevelRenderer.getLightColor(
                        client.level, living.blockPosition());
                float age = living.tickCount + partial;
                // Box 1 draws at 0.85 scale turning -50 degrees per tick, and box 2 at 1.05
                // turning -55 degrees per tick.
                for (int i = 1; i <= 2; i++) {
                    pose.pushPose();
                    pose.mulPose(Axis.YP.rotationDegrees(
                            age * -(45 + i * 5)));
                    float box = .65F + .2F * i;
                    pose.scale(box, box, box);
                    BOX.render(pose, buffers.getBuffer(type), light,
                            OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                }
            } finally {
                pose.popPose();
            }
        }
        // Flushes the batched vertices once, after every dash has been drawn.
        buffers.endBatch(type);
    }

    private static void clear() {
        Arrays.fill(DOWN, false);
        Arrays.fill(TAPPED, -100);
        AGES.clear();
        // Also clears the payload's client states, so dashes from the previous level are neither
        // aged nor drawn.
        VerminDashPayload.clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        // With world null, the next tick that sees a level treats it as new and clears again.
        world = null;
    }

    @EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // The enqueued work runs on the main thread; after it, every incoming state is routed
            // to accept.
            event.enqueueWork(() ->
                    VerminDashPayload.receiver = VerminDashClient::accept);
        }
    }

    private VerminDashClient() {}
}
