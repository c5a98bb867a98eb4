/*
 * Draws four or five milk egg items bouncing around the player's first-person view while the
 * player has the milk egg effect. Static fields share one MilkEggScreensaver, which holds ball
 * positions in GUI-scaled screen pixels. The client tick advances it by one 0.05-second step. The
 * render pass after particles turns each ball's interpolated screen position into a point a fixed
 * distance ahead of the camera and renders the item there. ensure builds the simulation lazily and
 * rebuilds it when the player entity id changes, and clear drops it on login, on logout or
 * whenever the effect conditions fail, so the next activation starts with a new layout.
 */
package com.soldarel.client.drinks;

import com.soldarel.content.drinks.BeverageContent;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class MilkEggClient {
    /**
     * Item model scale used when the simulated radius equals the radius wanted for the current
     * projection; renderOrbit shrinks it in proportion when the simulation caps the radius.
     */
    static final float MODEL_SCALE = 0.448f;
    /**
     * Depth in front of the camera at which every ball is drawn; it is also the divisor that turns
     * screen positions into view-space offsets.
     */
    private static final double DISTANCE = 1.1;
    /**
     * Null means no simulation exists; ensure creates one and clear discards it.
     */
    private static MilkEggScreensaver saver;
    private static ItemStack item;
    /**
     * Entity id the current simulation was built for; -1 means none, so the comparison in ensure
     * fails and a new simulation is built.
     */
    private static int playerId = -1;

    private MilkEggClient() {}

    /**
     * Every condition must hold for the balls to exist; ensure and the rendering code rely on
     * mc.player being non-null, so they run only after this returns true.
     */
    private static boolean active(Minecraft mc) {
        return mc.level != null && mc.player != null && mc.player.isAlive()
                && !mc.player.isSpectator()
                && mc.player.hasEffect(BeverageContent.MILK_EGG_EFFECT);
    }

    /**
     * Returns at once when a simulation already exists for this player entity, so the layout
     * survives between ticks and frames.
     */
    private static void ensure(Minecraft mc) {
        if (saver != null && playerId == mc.player.getId()) return;
        // The lowest seed bit picks the ball count: an even seed gives 4 balls and an odd seed
        // gives 5. Mixing in tickCount varies the layout between activations for the same player.
        long seed = mc.player.getUUID().getLeastSignificantBits()
                ^ (long) mc.player.tickCount;
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();
        // The starting radius of 15% of the screen height is provisional; renderOrbit resizes it
        // to match the projection on the first frame.
        saver = new MilkEggScreensaver(4 + (int) (seed & 1L), seed, width,
                height, height * 0.15);
        playerId = mc.player.getId();
        // The item stack is created once and kept across clear, since only the simulation depends
        // on the player.
        if (item == null) item = new ItemStack(BeverageContent.MILK_EGG.get());
    }

    private static void clear() {
        saver = null;
        playerId = -1;
    }

    @SubscribeEvent
    public static void login(
            ClientPlayerNetworkEvent.LoggingIn ignoredEvent) {
        clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut ignoredEvent) {
        clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post ignoredEvent) {
        Minecraft mc = Minecraft.getInstance();
        // Clearing here means a later reapplication of the effect starts a new simulation instead
        // of resuming the old one.
        if (!active(mc)) { clear(); return; }
        ensure(mc);
        // 0.05 seconds is one tick at 20 ticks per second; skipping the step while paused freezes
        // the balls in place.
        if (!mc.isPaused()) saver.step(0.05);
    }

    @SubscribeEvent
    public static void renderOrbit(RenderLevelStageEvent event) {
        // Only this one stage draws, so the eggs are rendered once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (!active(mc) ||
                event.getCamera().getEntity() != mc.player ||
                !mc.options.getCameraType().isFirstPerson()) {
            // The simulation is cleared only when the effect conditions fail; in third person or
            // when viewing through another entity it is kept and still ticks, just not drawn.
            if (!active(mc)) clear();
            return;
        }
        ensure(mc);
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();
        // In a perspective projection, m00 and m11 scale view-space x and y, so a point at depth
        // DISTANCE lands at normalized device coordinate x * px / DISTANCE; the translation below
        // inverts this.
        double px = event.getProjectionMatrix().m00();
        double py = event.getProjectionMatrix().m11();
        // Guards the divisions below against zero, negative or non-finite values.
        if (width <= 0 || height <= 0 ||
                !Double.isFinite(px) || !Double.isFinite(py) ||
                px <= 0.0 || py <= 0.0) return;
        // Screen-space radius matching the model size at the render distance
        double wantedRadius = 0.2329599916934967 * height * py / (2.0 * DISTANCE);
        // resize is a no-op when nothing changed; if the window is too small, it caps the radius
        // below wantedRadius.
        saver.resize(width, height, wantedRadius);
        // Keeps the drawn egg matching the simulated circle: if wantedRadius is 50 but the
        // simulation capped the radius at 40, scale is 0.448 * 0.8 = 0.3584.
        float scale = (float) (MODEL_SCALE * saver.radius() / wantedRadius);
        // While paused, step is skipped, so the previous positions are stale; partial 1 shows the
        // current positions without motion.
        float partial = mc.isPaused() ? 1f
                : event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack poses = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The try/finally blocks keep pushes and pops balanced even if rendering an item throws.
        poses.pushPose();
        try {
            // Applying the camera rotation makes the following translations camera-aligned, so
            // negative z at DISTANCE is straight ahead of the view.
            poses.mulPose(event.getCamera().rotation());
            for (MilkEggScreensaver.Ball b : saver.balls()) {
                double x = Mth.lerp(partial, b.previousX, b.x);
                double y = Mth.lerp(partial, b.previousY, b.y);
                poses.pushPose();
                try {
                    // Screen pixels map to -1..1 device coordinates, with y flipped because GUI y
                    // grows downward; a ball at the screen centre gives (0, 0) and sits directly
                    // ahead.
                    poses.translate((x / width * 2.0 - 1.0) * DISTANCE / px,
                            (1.0 - y / height * 2.0) * DISTANCE / py,
                            -DISTANCE);
                    // Rotating about Z spins each egg in the screen plane.
                    poses.mulPose(Axis.ZP.rotationDegrees(
                            (float) Mth.lerp(partial,
                                    b.previousAngle, b.angle)));
                    poses.scale(scale, scale, scale);
                    // Full-bright light keeps the eggs unaffected by world lighting.
                    mc.getItemRenderer().renderStatic(item,
                            ItemDisplayContext.FIXED,
                            LightTexture.FULL_BRIGHT,
                            OverlayTexture.NO_OVERLAY,
                            poses, buffers, mc.level, 0);
                } finally {
                    poses.popPose();
                }
            }
            // Flushes the buffered item geometry before the outer pose is popped.
            buffers.endBatch();
        } finally {
            poses.popPose();
        }
    }
}
