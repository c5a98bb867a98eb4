/*
 * Keeps the client's copy of burrow state that the server sends and applies it to the local
 * player. Receivers installed at client setup feed accept() and cracks(), which fill STATES, keyed
 * by entity UUID, and CRACKS, keyed by packed block position. On each client tick it resets when
 * the level changes and redraws crack overlays every 20 ticks. While the local player is burrowed,
 * the tick also forces a third-person camera, pins the player in place, sends dig and exit input
 * to the server and drains blocked keys. The other handlers cancel movement, interactions,
 * scrolling, container screens and rendering of burrowed entities. restore() undoes the camera and
 * physics changes, and focus() places the camera around the burrowed block.
 */
package com.soldarel.client.vermin;

import com.soldarel.content.vermin.VerminBurrowPayload;
import com.soldarel.mixin.AwardCinemaCameraAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class VerminBurrowClient {
    private VerminBurrowClient() {}

    /**
     * Holds only active states; accept() removes an entry when its inactive state arrives.
     */
    private static final Map<UUID, VerminBurrowPayload.State> STATES = new HashMap<>();
    /**
     * Keyed by BlockPos.asLong, so a newer entry for the same block replaces the older one.
     */
    private static final Map<Long, VerminBurrowPayload.Crack> CRACKS = new HashMap<>();
    private static ClientLevel world;
    /**
     * A non-null value means the burrow camera is applied; owner and physics are captured with it
     * so restore() can put them back.
     */
    private static CameraType previous;
    private static boolean physics;
    private static boolean mining;
    /**
     * Set when leaving the burrow while attack is still held; keys() then cancels attacks until
     * the key is released.
     */
    private static boolean awaitAttackRelease;
    private static int ticks;
    private static UUID owner;

    public static boolean active() {
        var mc = Minecraft.getInstance();
        return mc.player != null && state(mc.player) != null;
    }

    public static VerminBurrowPayload.State state(Entity e) {
        if (e == null) return null;
        var s = STATES.get(e.getUUID());
        // A UUID match alone is not enough: the entity id and dimension must also match the stored
        // state, otherwise the result is null.
        return s != null && s.entity() == e.getId() && s.dimension().equals(e.level().dimension().location()) ? s : null;
    }

    public static BlockPos position() {
        var mc = Minecraft.getInstance();
        var s = state(mc.player);
        return s == null ? null : s.pos();
    }

    /**
     * Scans every stored state and counts only active ones in the current dimension at exactly
     * this position.
     */
    public static boolean occupied(BlockPos pos) {
        var mc = Minecraft.getInstance();
        return mc.level != null
            && STATES.values().stream()
                .anyMatch(s -> s.active()
                    && s.dimension().equals(mc.level.dimension().location())
                    && s.pos().equals(pos));
    }

    private static void accept(VerminBurrowPayload.State s) {
        var mc = Minecraft.getInstance();
        // Packets for a dimension other than the loaded level are dropped.
        if (mc.level == null || !mc.level.dimension().location().equals(s.dimension())) return;
        if (s.active()) {
            // New UUIDs are refused once 4096 are stored, but updates to UUIDs already present are
            // always accepted.
            if (STATES.size() < 4096 || STATES.containsKey(s.uuid()))
                STATES.put(s.uuid(), s);
        } else {
            STATES.remove(s.uuid());
            // When the local player's state goes inactive, restore runs at once instead of waiting
            // for the next tick.
            if (mc.player != null && s.uuid().equals(mc.player.getUUID())) restore();
        }
    }

    private static void cracks(VerminBurrowPayload.Cracks packet) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().location().equals(packet.dimension())) return;
        for (var c : packet.entries()) {
            // A negative stage removes the entry and clears the overlay. Stages 0 to 9 are stored
            // and drawn by the 20-tick loop in tick(). Any larger stage is ignored.
            if (c.stage() < 0) {
                CRACKS.remove(c.pos().asLong());
                mc.level.destroyBlockProgress(c.id(), c.pos(), -1);
            } else if (c.stage() <= 9
                && (CRACKS.size() < 32768
                    || CRACKS.containsKey(c.pos().asLong()))) {
                CRACKS.put(c.pos().asLong(), c);
            }
        }
    }

    // The attack latch keeps swallowing attacks until the key is released after leaving the burrow.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ClientTickEvent.Pre e) {
        var mc = Minecraft.getInstance();
        // Positions and entity ids belong to the old level, so a level switch or disconnect (the
        // level becomes null) wipes both maps and undoes the camera.
        if (world != mc.level) {
            restore();
            STATES.clear();
            CRACKS.clear();
            world = mc.level;
        }
        ticks++;
        // The attack latch ends on the first tick the attack key is up.
        if (!mc.options.keyAttack.isDown()) awaitAttackRelease = false;
        if (mc.level != null && (ticks % 20) == 0) {
            var it = CRACKS.values().iterator();
            while (it.hasNext()) {
                var c = it.next();
                // A crack is redrawn only while its chunk is loaded and the block id still equals
                // the recorded state; otherwise the overlay is cleared and the entry removed
                // through the iterator.
                if (mc.level.hasChunkAt(c.pos())
                    && Block.getId(mc.level.getBlockState(c.pos())) == c.state()) {
                    mc.level.destroyBlockProgress(c.id(), c.pos(), c.stage());
                } else {
                    mc.level.destroyBlockProgress(c.id(), c.pos(), -1);
                    it.remove();
                }
            }
        }
        if (!active()) {
            restore();
            return;
        }
        // The camera, owner and physics are captured only on the first burrowed tick, so later
        // ticks cannot overwrite them with burrow values.
        if (previous == null) {
            previous = mc.options.getCameraType();
            owner = mc.player.getUUID();
            physics = mc.player.noPhysics;
        }
        applyCamera(CameraType.THIRD_PERSON_BACK);

        // Follow the server's selected slot and keep the burrowed player still and without collision.
        var s = state(mc.player);
        // The clamp keeps the server's slot inside the hotbar range 0 to 8.
        mc.player.getInventory().selected = Math.clamp(s.selected(), 0, 8);
        mc.player.noPhysics = true;
        mc.player.setDeltaMovement(Vec3.ZERO);

        boolean dig = mc.screen == null && mc.options.keyAttack.isDown();
        boolean exit = mc.options.keyShift.isDown();
        // Input is sent while exit is held, when the dig state changes, and every fifth tick as a
        // repeat. With attack held steadily, a packet goes out on ticks 5, 10, 15 and so on.
        if (exit || dig != mining || (ticks % 5) == 0) {
            PacketDistributor.sendToServer(new VerminBurrowPayload.Input(dig, exit));
            // mining records the last value sent, so the change check compares against what the
            // server has.
            mining = dig;
        }

        // Swallow inventory, hotbar, swap and drop key presses before the normal handlers see them.
        while (mc.options.keyInventory.consumeClick()) {}
        for (var key : mc.options.keyHotbarSlots) while (key.consumeClick()) {}
        while (mc.options.keySwapOffhand.consumeClick()) {}
        while (mc.options.keyDrop.consumeClick()) {}
        // Stops any vanilla block-breaking progress that began before the burrow took over the
        // attack key.
        if (mc.gameMode != null) mc.gameMode.stopDestroyBlock();
    }

    // Ordinary movement input is blocked while burrowed.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void move(MovementInputUpdateEvent e) {
        if (!active()) return;
        var in = e.getInput();
        in.leftImpulse = 0f;
        in.forwardImpulse = 0f;
        in.jumping = false;
        in.right = false;
        in.left = false;
        in.down = false;
        in.up = false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void keys(InputEvent.InteractionKeyMappingTriggered e) {
        // Pressing use with no screen open asks the server to move into the neighbor chosen by
        // selectedNeighbor(); the event is still canceled below.
        if (active() && e.isUseItem() && Minecraft.getInstance().screen == null) {
            var target = VerminBurrowOutline.selectedNeighbor();
            if (target != null)
                PacketDistributor.sendToServer(new VerminBurrowPayload.Transfer(target));
        }
        // Interactions are canceled for the whole burrow and, afterward, for attacks only while
        // the latch is set.
        if (active() || (awaitAttackRelease && e.isAttack())) {
            e.setCanceled(true);
            e.setSwingHand(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scroll(InputEvent.MouseScrollingEvent e) {
        if (active()) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void screen(ScreenEvent.Opening e) {
        if (active() && e.getNewScreen() instanceof AbstractContainerScreen<?>)
            e.setCanceled(true);
    }

    @EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            // The receivers are assigned inside enqueueWork, so the assignment runs as queued
            // setup work rather than on the event thread.
            e.enqueueWork(() -> {
                VerminBurrowPayload.stateReceiver = VerminBurrowClient::accept;
                VerminBurrowPayload.crackReceiver = VerminBurrowClient::cracks;
            });
        }
    }

    // Burrowed entities are not rendered.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void render(RenderLivingEvent.Pre<?, ?> e) {
        // This covers any living entity with a valid state, not only the local player.
        if (state(e.getEntity()) != null) e.setCanceled(true);
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut ignored) { clear(); }
    @SubscribeEvent public static void clone(ClientPlayerNetworkEvent.Clone ignored) { clear(); }

    /**
     * Does the same reset as a level change, and also clears the attack latch and forgets the
     * level.
     */
    private static void clear() {
        restore();
        STATES.clear();
        CRACKS.clear();
        world = null;
        awaitAttackRelease = false;
    }

    private static void applyCamera(CameraType next) {
        var mc = Minecraft.getInstance();
        var old = mc.options.getCameraType();
        if (old == next) return;
        mc.options.setCameraType(next);
        // Re-check the entity post effect only when switching into or out of first person.
        if (old.isFirstPerson() != next.isFirstPerson()) {
            // The entity post effect is checked against the camera entity when entering first
            // person, and against null when leaving it.
            mc.gameRenderer.checkEntityPostEffect(next.isFirstPerson() ? mc.getCameraEntity() : null);
        }
        mc.levelRenderer.needsUpdate();
    }

    private static void restore() {
        var mc = Minecraft.getInstance();
        if (previous != null) {
            // Capturing the attack key here stops an attack held in the burrow from hitting as
            // soon as control returns.
            awaitAttackRelease = mc.options.keyAttack.isDown();
            applyCamera(previous);
            // noPhysics is restored only when the local player's UUID matches the one captured at
            // burrow start.
            if (mc.player != null && mc.player.getUUID().equals(owner)) mc.player.noPhysics = physics;
        }
        previous = null;
        owner = null;
        mining = false;
    }

    // Places the camera up to four blocks behind the burrowed block, pulled in before any other cover.
    public static void focus(Camera camera, float partial) {
        var mc = Minecraft.getInstance();
        var pos = position();
        // Nothing changes unless the player is burrowed and the camera follows the local player.
        if (pos == null || camera.getEntity() != mc.player) return;
        var center = Vec3.atCenterOf(pos);
        var direction = mc.player.getViewVector(partial);
        var wanted = center.subtract(direction.scale(4.0));
        double distance = 4.0;
        // The ray is sampled 24 times over 4 blocks, about 0.167 blocks per step. An unloaded
        // chunk stops the camera at that sample's distance. A hit pulls it to 0.12 before the
        // surface but never closer than 0.75. A hit at 2.0 gives 1.88, and a hit at 0.5 gives
        // 0.75. The smallest distance over all samples wins.
        for (int i = 1; i <= 24; i++) {
            var sample = center.lerp(wanted, i / 24.0);
            var p = BlockPos.containing(sample);
            // The burrowed block itself never blocks the view.
            if (p.equals(pos)) continue;
            if (!mc.level.hasChunkAt(p)) {
                distance = Math.min(distance, center.distanceTo(sample));
                break;
            }
            var hit = mc.level.getBlockState(p).getVisualShape(mc.level, p, CollisionContext.of(mc.player))
                .clip(center, wanted, p);
            if (hit != null) {
                distance = Math.min(distance, Math.max(0.75, center.distanceTo(hit.getLocation()) - 0.12));
            }
        }
        ((AwardCinemaCameraAccess) camera).soldarel$awardPosition(
            center.subtract(direction.scale(distance)));
    }
}
