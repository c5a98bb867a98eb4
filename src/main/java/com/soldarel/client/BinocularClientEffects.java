/*
 * Drives the client side of binocular observation: zooming, the aiming preview, the helmet upgrade
 * senses, and their HUD and world overlays. Observation starts in one of three ways: using
 * handheld binoculars, opening a binocular helmet, or firing a supported projectile while off-hand
 * binoculars or an open helmet are present. Single-press throws are held back on press and thrown
 * on release. Each client tick runs the helmet toggle, monochrome effect, deferred throw, zoom and
 * preview update, danger block scan and treasure pulse in that order, leaving static fields that
 * the FOV, camera, input and render handlers then read. Zoom is a target value set by scrolling,
 * stored on the item and sent to the server, plus an eased rendered value that narrows the FOV
 * each frame. Owned wolves wearing the helmet join the player as observers for danger and treasure
 * sensing and reveal invisible entities; logout clears the shared state.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.BinocularsHelmetItem;
import com.soldarel.content.BinocularsHelmetUpgrade;
import com.soldarel.content.BinocularsItem;
import com.soldarel.content.energy.CrystalCanItem;
import com.soldarel.network.BinocularZoomPayload;
import com.soldarel.network.BinocularsDistanceSharePayload;
import com.soldarel.network.BinocularsHelmetTogglePayload;
import com.soldarel.network.BinocularsHelmetZoomPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DropperBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.Tags;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class BinocularClientEffects {
    /**
     * Upper bound on simulated flight steps in calculateAimPreview; a trajectory that meets no
     * block or entity within 300 steps produces no preview point.
     */
    private static final int AIM_PREVIEW_MAX_TICKS = 300;
    /**
     * Launch speed per tick for a bow, multiplied by bow power, so a full draw with power 1.0
     * starts the simulated arrow at 3.0 blocks per tick.
     */
    private static final double ARROW_SPEED = 3.0;
    /**
     * Velocity multiplier applied after every simulated step for every projectile type, not just
     * arrows; a 3.0 launch becomes 2.97 after the first step, before gravity is subtracted.
     */
    private static final double ARROW_DRAG = 0.99;
    /**
     * Downward speed subtracted per step for bow arrows and charged crossbows; the other
     * projectile types set their own gravity in calculateAimPreview.
     */
    private static final double ARROW_GRAVITY = 0.05;
    /**
     * Lower zoom bound. Zero is allowed, and multiplying zero by any step keeps it at zero, so
     * onBinocularScroll special-cases scrolling up from exactly this value and the FOV math
     * divides by at least 0.05 instead.
     */
    private static final double MIN_ZOOM = 0.0;
    /**
     * Zoom factor per scroll notch, raised to the scroll delta: from 2.0, one notch up gives 2.3
     * and one notch down gives about 1.739.
     */
    private static final double ZOOM_STEP = 1.15;
    /**
     * Ticks the zoom text stays on screen after a change; renderZoomIndicator fades it in over the
     * first 5 ticks and out over the last 8.
     */
    private static final int ZOOM_INDICATOR_TICKS = 30;
    /**
     * Rate for exponential easing of renderedZoom toward targetZoom; at 60 fps each frame closes 1
     * − e^(−0.3), about 26%, of the remaining gap.
     */
    private static final double ZOOM_RENDER_SMOOTHING_SPEED = 18.0;
    /**
     * Same easing applied to the camera angles in projectile mode; at 60 fps each frame closes
     * about 21% of the angular gap.
     */
    private static final double CAMERA_SMOOTHING_SPEED = 14.0;
    /**
     * Radius in blocks for danger sensing. It bounds the look-ray target, the block scan around
     * each observer and TNT minecarts, and it is how close a helmet wolf must be to the player for
     * its outlines to count. Compared squared throughout.
     */
    private static final double DANGER_SENSE_RANGE = 96.0;
    /**
     * Danger block scans rerun at most once per this many game ticks; each scan can cover a 13 by
     * 13 chunk square per observer.
     */
    private static final int DANGER_BLOCK_SCAN_INTERVAL_TICKS = 5;
    /**
     * The danger block scan stops once this many blocks are collected; which blocks make the cut
     * depends on the iteration order of the chunk HashSet.
     */
    private static final int MAX_DANGER_BLOCK_TARGETS = 384;
    /**
     * Ray length for the distance readout when no projectile preview exists; a ray that travels
     * this far without hitting a block shows no distance.
     */
    private static final double DISTANCE_TARGET_RANGE = 512.0;
    /**
     * Radius in blocks for treasure sensing; ceil(48 / 16) = 3 gives a 7 by 7 chunk square around
     * each observer.
     */
    private static final double TREASURE_SENSE_RANGE = 48.0;
    /**
     * Minimum cosine between an observer's look vector and the direction to a target, used by
     * isInObserverView for both danger and treasure. A value of 0.10 accepts targets up to about
     * 84 degrees off the look direction.
     */
    private static final double TREASURE_VIEW_DOT = 0.10;
    /**
     * A helmet-wearing wolf reveals invisible living entities within this many blocks of itself,
     * provided it has line of sight to them.
     */
    private static final double WOLF_INVISIBLE_REVEAL_RANGE = 32.0;
    /**
     * Treasure scans happen on game ticks that are exact multiples of this value.
     */
    private static final int TREASURE_PULSE_INTERVAL_TICKS = 100;
    /**
     * How many game ticks the scanned treasure outlines stay before the lists are cleared.
     */
    private static final int TREASURE_PULSE_DURATION_TICKS = 40;
    /**
     * Fade length at each end of a pulse, used by treasurePulseAlpha.
     */
    private static final int TREASURE_FADE_TICKS = 8;
    /**
     * Same role as the danger cap: reaching it stops the treasure block scan early.
     */
    private static final int MAX_TREASURE_TARGETS = 384;
    /**
     * The vanilla spyglass overlay texture, drawn for helmet and projectile observation.
     */
    private static final ResourceLocation SPYGLASS_SCOPE = ResourceLocation.withDefaultNamespace("textures/misc/spyglass_scope.png");
    /**
     * Post-processing effect that syncMonochromeEffect loads while the monochrome helmet upgrade
     * is active.
     */
    private static final ResourceLocation MONOCHROME_POST_EFFECT = Soldarel.id("shaders/post/monochrome.json");
    /**
     * Line render type shared by the danger block and treasure outlines. It draws 2-pixel
     * translucent lines with no depth test and colour-only writes, so outlines show over terrain
     * in front of them and leave the depth buffer untouched.
     */
    private static final RenderType TREASURE_LINES = RenderType.create(
            "soldarel_treasure_lines",
            DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES,
            1536,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
                    .setLineState(new RenderStateShard.LineStateShard(OptionalDouble.of(2.0)))
                    .setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false)
    );

    /**
     * Zoom the player has chosen: changed by scrolling, clamped each tick, and stored on the item
     * and server. renderedZoom eases toward it each frame, and the FOV uses renderedZoom.
     */
    private static double targetZoom = 1.0;
    private static double renderedZoom = 1.0;
    /**
     * Snapshot of the hand, helmet source and projectile mode taken at the last initialization.
     * When any of them differs on a later tick, tickBinoculars reloads zoom from the newly active
     * item.
     */
    private static InteractionHand observedHand;
    private static boolean observedHelmet;
    private static boolean observedProjectileMode;
    /**
     * False until zoom has been loaded from an item. While it is false, updateRenderedZoom returns
     * 1.0 and a scroll initializes the state before applying itself.
     */
    private static boolean observationInitialized;
    /**
     * Text and remaining ticks for the zoom readout; resetObservation clears both.
     */
    private static String zoomIndicatorText;
    private static int zoomIndicatorTicks;
    /**
     * Set when onProjectileObservationInput swallows a use press on an instant projectile. While
     * it is set and the key is held, projectile observation is active; on release the held item is
     * used once.
     */
    private static boolean deferredProjectileObservation;
    /**
     * Camera easing state for projectile mode. When the flag is false, the next frame seeds the
     * smoothed angles from the vanilla camera angles, so the view does not jump.
     */
    private static boolean cameraSmoothingInitialized;
    private static float smoothedCameraYaw;
    private static float smoothedCameraPitch;
    /**
     * Simulated landing point of the current shot and what it hit, recomputed each tick in
     * projectile mode. The camera, HUD, distance and world renderers read these fields.
     */
    private static Vec3 aimPreviewPosition;
    private static boolean aimPreviewHitsEntity;
    private static boolean aimPreviewHitsTargetBlock;
    /**
     * Nearest dangerous entity on the player's look ray; onBinocularSenseOverlays draws the ground
     * ring around it.
     */
    private static LivingEntity dangerTarget;
    /**
     * Results of the latest danger scan, rebuilt every DANGER_BLOCK_SCAN_INTERVAL_TICKS and read
     * by renderDangerBlockOutlines.
     */
    private static final List<BlockPos> dangerBlocks = new ArrayList<>();
    private static final List<MinecartTNT> dangerMinecarts = new ArrayList<>();
    /**
     * Results of the latest treasure pulse, filled when the pulse starts and cleared when it ends.
     */
    private static final List<BlockPos> treasureBlocks = new ArrayList<>();
    private static final List<MinecartChest> treasureMinecarts = new ArrayList<>();
    /**
     * Long.MIN_VALUE means "no scan yet" or "no pulse running"; the tick methods test for it
     * before doing any time arithmetic.
     */
    private static long dangerBlockScanTick = Long.MIN_VALUE;
    private static long treasurePulseStart = Long.MIN_VALUE;
    /**
     * Records whether this class loaded the monochrome effect, so that teardown happens only for
     * an effect it put in place.
     */
    private static boolean monochromeEffectRequested;

    private BinocularClientEffects() {
    }

    /**
     * Order matters. The helmet toggle runs first, so later steps see the new open state in the
     * same tick. The deferred use runs before tickBinoculars, so a released use key ends
     * projectile mode before observation state is compared.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        handleHelmetToggle(minecraft);
        syncMonochromeEffect(minecraft);
        tickDeferredProjectileUse(minecraft);
        tickBinoculars(minecraft);
        tickDangerSenseBlocks(minecraft);
        tickTreasureSense(minecraft);
    }

    private static void handleHelmetToggle(Minecraft minecraft) {
        // Drains every queued press. Presses made while a screen is open, without a player, or
        // without a binocular helmet on are discarded, and two queued presses flip the helmet
        // twice.
        while (SoldarelKeyMappings.TOGGLE_BINOCULARS_HELMET.consumeClick()) {
            if (minecraft.screen != null || minecraft.player == null) {
                continue;
            }
            ItemStack helmet = minecraft.player.getItemBySlot(EquipmentSlot.HEAD);
            if (!(helmet.getItem() instanceof BinocularsHelmetItem)) {
                continue;
            }

            // The flag is written on the client's stack right away, so local effects react this
            // tick; the server learns of the change through the toggle payload below.
            boolean open = !BinocularsHelmetItem.isOpen(helmet);
            BinocularsHelmetItem.setOpen(helmet, open);
            minecraft.player.playSound(open ? SoundEvents.SPYGLASS_USE : SoundEvents.SPYGLASS_STOP_USING, 1.0F, 1.0F);
            // Closing the helmet drops the zoom and preview state, so the next opening reloads
            // zoom from the item.
            if (!open) {
                resetObservation();
            }
            if (minecraft.getConnection() != null) {
                minecraft.getConnection().send(new BinocularsHelmetTogglePayload(open));
            }
        }
    }

    /**
     * Second half of the deferred throw. While the use key is still down nothing happens here and
     * the preview keeps updating.
     */
    private static void tickDeferredProjectileUse(Minecraft minecraft) {
        if (!deferredProjectileObservation) {
            return;
        }
        // The deferred shot is fired once the use key is released.
        if (minecraft.player == null || minecraft.gameMode == null || minecraft.screen != null || minecraft.options.keyUse.isDown()) {
            return;
        }

        // The flag is cleared before the item is used, so isObservationFiring reports false from
        // here on and tickBinoculars leaves projectile mode in this same tick.
        deferredProjectileObservation = false;
        // Always the main hand, matching onProjectileObservationInput, which checks only the
        // main-hand item.
        minecraft.gameMode.useItem(minecraft.player, InteractionHand.MAIN_HAND);
    }

    /**
     * Clears the observation, danger, treasure, deferred-throw and monochrome state so none of it
     * carries into the next world. The monochrome effect is shut down directly instead of being
     * handed back to the camera entity.
     */
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft minecraft = Minecraft.getInstance();
        resetObservation();
        clearDangerBlockSense();
        clearTreasureSense();
        deferredProjectileObservation = false;
        disableMonochromeEffect(minecraft);
    }

    /**
     * Highest priority, so the press is cancelled before other listeners act on it. A use press
     * with a supported instant projectile in the main hand, while off-hand binoculars or an open
     * helmet are present, starts projectile observation instead of throwing;
     * tickDeferredProjectileUse throws on release.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileObservationInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.screen != null) {
            return;
        }
        if (!hasProjectileObservationOptics(minecraft)) {
            return;
        }
        if (!isInstantSupportedProjectile(minecraft.player.getMainHandItem())) {
            return;
        }

        deferredProjectileObservation = true;
        // Cancelling stops the vanilla use on press, and disabling the swing keeps the arm still
        // while aiming.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /**
     * Per-tick state machine for observation. With no player, world or observation source it
     * resets; otherwise it loads or clamps zoom, updates the danger target, and refreshes or
     * clears the aim preview.
     */
    private static void tickBinoculars(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) {
            resetObservation();
            return;
        }

        // Read before the active check because it also feeds the source-change comparison below.
        boolean projectileMode = isObservationFiring(minecraft);
        if (!isObservationActive(minecraft)) {
            resetObservation();
            return;
        }

        ItemStack binoculars = getActiveBinoculars(minecraft);
        InteractionHand hand = getActiveBinocularHand(minecraft);
        // For an empty stack this is false, which is harmless because the empty check right after
        // it returns.
        boolean helmetSource = binoculars.getItem() instanceof BinocularsHelmetItem;
        if (binoculars.isEmpty()) {
            resetObservation();
            return;
        }

        // Any change of hand, helmet-versus-handheld source or projectile mode counts as a new
        // session. Zoom is read from the new item and renderedZoom is snapped to it, so switching
        // sources does not animate between two unrelated zooms.
        if (!observationInitialized || hand != observedHand || helmetSource != observedHelmet
                || projectileMode != observedProjectileMode) {
            observationInitialized = true;
            observedHand = hand;
            observedHelmet = helmetSource;
            observedProjectileMode = projectileMode;
            targetZoom = BinocularsItem.getZoom(binoculars);
            renderedZoom = targetZoom;
        }
        // Re-clamped every tick against the active item's maximum, which pulls down any stored
        // value above it; the MIN_ZOOM bound lets zoom sit at 0.
        targetZoom = Mth.clamp(targetZoom, MIN_ZOOM, BinocularsItem.getMaxZoom(binoculars));
        // The indicator counts down here, so it pauses when ticks stop and disappears through
        // resetObservation when observation ends.
        if (zoomIndicatorTicks > 0) {
            zoomIndicatorTicks--;
        }
        // The danger target is refreshed each tick only while the helmet's danger upgrade is
        // active in first person; otherwise it is dropped and the ring stops drawing.
        if (isHelmetDangerActive(minecraft)) {
            updateDangerSense(minecraft);
        } else {
            clearDangerSense(minecraft);
        }

        // The preview is recomputed from scratch each tick. Outside projectile mode, camera
        // smoothing is reset so the next shot starts from the player's real view angles.
        if (projectileMode) {
            AimPreview preview = calculateAimPreview(minecraft);
            aimPreviewPosition = preview == null ? null : preview.position();
            aimPreviewHitsEntity = preview != null && preview.entityHit();
            aimPreviewHitsTargetBlock = preview != null && preview.targetBlockHit();
        } else {
            clearBinocularPreview();
            cameraSmoothingInitialized = false;
        }
    }

    /**
     * Returns observation to neutral: zoom 1.0, no source snapshot, no indicator, no preview and
     * no danger target. Danger block scans and treasure pulses keep their own lifecycle and are
     * left as they are.
     */
    private static void resetObservation() {
        clearDangerSense(Minecraft.getInstance());
        targetZoom = 1.0;
        renderedZoom = 1.0;
        observedHand = null;
        observedHelmet = false;
        observedProjectileMode = false;
        observationInitialized = false;
        zoomIndicatorText = null;
        zoomIndicatorTicks = 0;
        cameraSmoothingInitialized = false;
        clearBinocularPreview();
    }

    private static void clearBinocularPreview() {
        aimPreviewPosition = null;
        aimPreviewHitsEntity = false;
        aimPreviewHitsTargetBlock = false;
    }

    /**
     * True while the player is actively using the handheld binoculars item, in either hand.
     */
    private static boolean isUsingBinoculars(Minecraft minecraft) {
        return minecraft.player != null
                && minecraft.player.isUsingItem()
                && minecraft.player.getUseItem().is((Item) Soldarel.BINOCULARS.get());
    }

    /**
     * The open state is read from whatever stack sits in the head slot.
     */
    private static boolean isHelmetObservationActive(Minecraft minecraft) {
        return minecraft.player != null
                && BinocularsHelmetItem.isOpen(minecraft.player.getItemBySlot(EquipmentSlot.HEAD));
    }

    /**
     * Danger sensing also needs first-person view, unlike the distance, treasure and monochrome
     * checks below.
     */
    private static boolean isHelmetDangerActive(Minecraft minecraft) {
        return minecraft.player != null
                && minecraft.screen == null
                && minecraft.options.getCameraType().isFirstPerson()
                && isHelmetObservationActive(minecraft)
                && BinocularsHelmetItem.hasUpgrade(minecraft.player.getItemBySlot(EquipmentSlot.HEAD), BinocularsHelmetUpgrade.DANGER_SENSE);
    }

    private static boolean isHelmetDistanceActive(Minecraft minecraft) {
        return minecraft.player != null
                && minecraft.screen == null
                && isHelmetObservationActive(minecraft)
                && BinocularsHelmetItem.hasUpgrade(minecraft.player.getItemBySlot(EquipmentSlot.HEAD), BinocularsHelmetUpgrade.DISTANCE);
    }

    private static boolean isHelmetTreasureActive(Minecraft minecraft) {
        return minecraft.player != null
                && minecraft.screen == null
                && isHelmetObservationActive(minecraft)
                && BinocularsHelmetItem.hasUpgrade(minecraft.player.getItemBySlot(EquipmentSlot.HEAD), BinocularsHelmetUpgrade.TREASURE);
    }

    private static boolean isHelmetMonochromeActive(Minecraft minecraft) {
        return minecraft.player != null
                && minecraft.screen == null
                && isHelmetObservationActive(minecraft)
                && BinocularsHelmetItem.hasUpgrade(minecraft.player.getItemBySlot(EquipmentSlot.HEAD), BinocularsHelmetUpgrade.MONOCHROME);
    }

    /**
     * Loads the effect when the upgrade is active and either it has not been loaded yet or the
     * renderer currently has no effect, which reloads it if something else cleared it. On
     * deactivation, checkEntityPostEffect restores the camera entity's own effect, or all effects
     * are shut down when there is no camera entity.
     */
    private static void syncMonochromeEffect(Minecraft minecraft) {
        boolean active = isHelmetMonochromeActive(minecraft);
        if (active) {
            if (!monochromeEffectRequested || minecraft.gameRenderer.currentEffect() == null) {
                minecraft.gameRenderer.loadEffect(MONOCHROME_POST_EFFECT);
            }
            monochromeEffectRequested = true;
            return;
        }
        if (!monochromeEffectRequested) {
            return;
        }

        Entity cameraEntity = minecraft.getCameraEntity();
        if (cameraEntity != null) {
            minecraft.gameRenderer.checkEntityPostEffect(cameraEntity);
        } else {
            minecraft.gameRenderer.shutdownEffect();
        }
        monochromeEffectRequested = false;
    }

    /**
     * Unconditional shutdown used at logout, where no camera-entity effect needs restoring.
     */
    private static void disableMonochromeEffect(Minecraft minecraft) {
        if (monochromeEffectRequested) {
            minecraft.gameRenderer.shutdownEffect();
            monochromeEffectRequested = false;
        }
    }

    /**
     * Optics needed for aiming: binoculars in the off hand, leaving the main hand for the
     * projectile, or an open helmet.
     */
    private static boolean hasProjectileObservationOptics(Minecraft minecraft) {
        return minecraft.player != null
                && (minecraft.player.getOffhandItem().is((Item) Soldarel.BINOCULARS.get())
                || isHelmetObservationActive(minecraft));
    }

    /**
     * True for any of the three observation sources: handheld use, an open helmet, or projectile
     * observation.
     */
    private static boolean isObservationActive(Minecraft minecraft) {
        return isUsingBinoculars(minecraft)
                || isHelmetObservationActive(minecraft)
                || isObservationFiring(minecraft);
    }

    /**
     * Source priority: binoculars being used, then off-hand binoculars while firing, then an open
     * helmet, else EMPTY. The helmet case inside the firing branch returns the same stack as the
     * later fallback.
     */
    private static ItemStack getActiveBinoculars(Minecraft minecraft) {
        if (isUsingBinoculars(minecraft)) {
            return minecraft.player.getUseItem();
        }
        if (isObservationFiring(minecraft)) {
            if (minecraft.player.getOffhandItem().is((Item) Soldarel.BINOCULARS.get())) {
                return minecraft.player.getOffhandItem();
            }
            if (isHelmetObservationActive(minecraft)) {
                return minecraft.player.getItemBySlot(EquipmentSlot.HEAD);
            }
        }
        if (isHelmetObservationActive(minecraft)) {
            return minecraft.player.getItemBySlot(EquipmentSlot.HEAD);
        }
        return ItemStack.EMPTY;
    }

    /**
     * Two routes lead into projectile mode, each requiring optics. One is a swallowed instant
     * throw whose use key is still held; the other is a charging main-hand use of a supported
     * item. For example, drawing a bow with binoculars in the off hand takes the second route.
     */
    private static boolean isObservationFiring(Minecraft minecraft) {
        if (deferredProjectileObservation
                && minecraft.player != null
                && minecraft.options.keyUse.isDown()
                && hasProjectileObservationOptics(minecraft)
                && isInstantSupportedProjectile(minecraft.player.getMainHandItem())) {
            return true;
        }
        return minecraft.player != null
                && minecraft.player.isUsingItem()
                && minecraft.player.getUsedItemHand() == InteractionHand.MAIN_HAND
                && isSupportedProjectile(minecraft.player.getUseItem())
                && hasProjectileObservationOptics(minecraft);
    }

    /**
     * Items that fire on a single press and so go through the deferred-use path: a charged
     * crossbow, snowballs, eggs, wind charges and ender pearls.
     */
    private static boolean isInstantSupportedProjectile(ItemStack stack) {
        return stack.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(stack)
                || stack.is(Items.SNOWBALL)
                || stack.is(Items.EGG)
                || stack.is(Items.WIND_CHARGE)
                || stack.is(Items.ENDER_PEARL);
    }

    /**
     * Adds the items used by holding the use key, bows and crystal cans, to the instant set.
     */
    private static boolean isSupportedProjectile(ItemStack stack) {
        return stack.getItem() instanceof CrystalCanItem
                || stack.getItem() instanceof BowItem
                || stack.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(stack)
                || isInstantSupportedProjectile(stack);
    }

    /**
     * Falls back to 4.0 when no binocular source stack is found.
     */
    private static double getMaxZoom(Minecraft minecraft) {
        ItemStack binoculars = getActiveBinoculars(minecraft);
        return binoculars.isEmpty() ? 4.0 : BinocularsItem.getMaxZoom(binoculars);
    }

    /**
     * Hand whose stack holds the zoom: the binoculars' use hand, the off hand when firing with
     * off-hand binoculars, or null for the helmet. A null hand makes scrolling send the helmet
     * payload instead.
     */
    private static InteractionHand getActiveBinocularHand(Minecraft minecraft) {
        if (isUsingBinoculars(minecraft)) {
            return minecraft.player.getUsedItemHand();
        }
        return isObservationFiring(minecraft) && minecraft.player.getOffhandItem().is((Item) Soldarel.BINOCULARS.get())
                ? InteractionHand.OFF_HAND
                : null;
    }

    /**
     * Called each frame from onBinocularFov; eases renderedZoom toward targetZoom at a rate
     * independent of frame rate. Example at 60 fps: smoothing is about 0.259, so moving from 2.0
     * toward 4.0 the next frame shows about 2.52.
     */
    private static double updateRenderedZoom(Minecraft minecraft) {
        if (!observationInitialized) {
            return 1.0;
        }
        long frameTimeNs = minecraft.getFrameTimeNs();
        // Frame time is clamped to between 1/240 and 0.1 seconds, which caps a single frame's step
        // at about 83% of the gap; a non-positive reading falls back to 1/60 second.
        double frameSeconds = frameTimeNs > 0L ? Mth.clamp(frameTimeNs / 1_000_000_000.0, 1.0 / 240.0, 0.1) : 1.0 / 60.0;
        double smoothing = 1.0 - Math.exp(-ZOOM_RENDER_SMOOTHING_SPEED * frameSeconds);
        renderedZoom = Mth.lerp(smoothing, renderedZoom, targetZoom);
        return renderedZoom;
    }

    @SubscribeEvent
    public static void onBinocularFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Applies only to the FOV computed from the configured setting, and only when the camera
        // is the local player in first person.
        if (!event.usedConfiguredFov()
                || minecraft.player == null
                || event.getCamera().getEntity() != minecraft.player
                || !minecraft.options.getCameraType().isFirstPerson()
                || !isObservationActive(minecraft)) {
            return;
        }

        double binocularFov = event.getFOV();
        if (!isUsingBinoculars(minecraft)) {
            // Helmet and projectile observation start from a tenth of the current FOV.
            binocularFov *= 0.1;
        }
        double safeZoom = Math.max(0.05, updateRenderedZoom(minecraft));
        event.setFOV(Mth.clamp(binocularFov / safeZoom, 1.0, 110.0));
    }

    /**
     * Highest priority, so the scroll is consumed before hotbar switching. Once observation is
     * active the event is cancelled even when zoom does not change, such as at max zoom.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBinocularScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null || !isObservationActive(minecraft) || event.getScrollDeltaY() == 0.0) {
            return;
        }

        InteractionHand hand = getActiveBinocularHand(minecraft);
        ItemStack active = getActiveBinoculars(minecraft);
        // A scroll can arrive before tickBinoculars has initialized this session, so the same
        // initialization is done here first.
        if (!observationInitialized && !active.isEmpty()) {
            observationInitialized = true;
            observedHand = hand;
            observedHelmet = active.getItem() instanceof BinocularsHelmetItem;
            observedProjectileMode = isObservationFiring(minecraft);
            targetZoom = BinocularsItem.getZoom(active);
            renderedZoom = targetZoom;
        }

        double oldZoom = targetZoom;
        // Scrolling up from exactly 0 jumps to 1.0, or to the max if that is lower. Scrolling down
        // from 0 stays 0, because 0 times any power is 0.
        double nextZoom = targetZoom == MIN_ZOOM && event.getScrollDeltaY() > 0.0
                ? Math.min(1.0, getMaxZoom(minecraft))
                : targetZoom * Math.pow(ZOOM_STEP, event.getScrollDeltaY());
        targetZoom = Mth.clamp(nextZoom, MIN_ZOOM, getMaxZoom(minecraft));
        // Exact comparison: when the clamp leaves zoom unchanged, nothing is written, sent, shown
        // or played.
        if (Double.compare(oldZoom, targetZoom) != 0) {
            // The source stack is written first. When the stack in the hand slot is a different
            // object from the source stack, it gets the same value so the two do not disagree.
            BinocularsItem.setZoom(active, targetZoom);
            if (minecraft.player != null && hand != null) {
                ItemStack inventoryStack = hand == InteractionHand.OFF_HAND
                        ? minecraft.player.getOffhandItem()
                        : minecraft.player.getMainHandItem();
                if (inventoryStack != active) {
                    BinocularsItem.setZoom(inventoryStack, targetZoom);
                }
            }
            // Helmet zoom goes in its own payload with no hand. Handheld zoom carries an off-hand
            // flag so the receiver can tell which hand's stack it belongs to.
            if (active.getItem() instanceof BinocularsHelmetItem && minecraft.getConnection() != null) {
                minecraft.getConnection().send(new BinocularsHelmetZoomPayload(targetZoom));
            } else if (hand != null && minecraft.getConnection() != null) {
                minecraft.getConnection().send(new BinocularZoomPayload(hand == InteractionHand.OFF_HAND, targetZoom));
            }
            // One decimal with Locale.ROOT, so the separator is a dot: a zoom of 2.3 shows as
            // "2.3x".
            zoomIndicatorText = String.format(Locale.ROOT, "%.1fx", targetZoom);
            zoomIndicatorTicks = ZOOM_INDICATOR_TICKS;
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 2.0F));
        }
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBinocularDistanceShare(InputEvent.MouseButton.Pre event) {
        // GLFW button 2 is the middle button and action 1 is a press; releases and other buttons
        // pass through untouched.
        if (event.getButton() != 2 || event.getAction() != 1) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null || minecraft.player == null || minecraft.getConnection() == null || !isHelmetDistanceActive(minecraft)) {
            return;
        }

        DistanceTarget target = getDistanceTarget(minecraft);
        if (target == null) {
            return;
        }

        // Sends the measured point; the flag says whether it came from the projectile aim preview
        // rather than from the look ray.
        minecraft.getConnection().send(new BinocularsDistanceSharePayload(
                target.position().x,
                target.position().y,
                target.position().z,
                target.projectile()
        ));
        // Cancelling keeps the middle click from also triggering its vanilla action.
        event.setCanceled(true);
    }

    /**
     * Draw order: the scope mask first, then the aim marker and distance text on top of it, then
     * the zoom readout.
     */
    @SubscribeEvent
    public static void onBinocularHud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null || !isObservationActive(minecraft)) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        // The scope overlay is drawn here for helmet and projectile observation; handheld
        // binoculars use skips it.
        if (!isUsingBinoculars(minecraft)) {
            renderObservationScope(graphics);
        }
        if (isObservationFiring(minecraft)) {
            renderAimPreviewHud(minecraft, graphics);
        }
        if (isHelmetDistanceActive(minecraft)) {
            renderDistanceHud(minecraft, graphics);
        }
        renderZoomIndicator(minecraft, graphics);
    }

    /**
     * The text sits 12 GUI pixels right of screen centre, vertically centred on the crosshair.
     * Distance is measured from the eye, while the look-ray target is found from the camera
     * position.
     */
    private static void renderDistanceHud(Minecraft minecraft, GuiGraphics graphics) {
        DistanceTarget target = getDistanceTarget(minecraft);
        if (target == null) {
            return;
        }

        double distance = minecraft.player.getEyePosition().distanceTo(target.position());
        if (!Double.isFinite(distance)) {
            return;
        }

        // One decimal with a dot separator: 37.26 shows as "37.3".
        String formatted = String.format(Locale.ROOT, "%.1f", distance);
        Component text = Component.translatable("hud.soldarel.binoculars.distance", formatted);
        int x = graphics.guiWidth() / 2 + 12;
        int y = graphics.guiHeight() / 2 - minecraft.font.lineHeight / 2;
        graphics.drawString(minecraft.font, text, x, y, 0xFFFFFFFF, true);
    }

    /**
     * Recolours the glowing outline to opaque red. It acts only when the entity is being drawn
     * into an outline buffer, so this handler on its own does not make an entity glow.
     */
    @SubscribeEvent
    public static void onDangerousEntityRender(RenderLivingEvent.Pre<?, ?> event) {
        if (!(event.getMultiBufferSource() instanceof OutlineBufferSource outline) || !shouldForceDangerOutline(event.getEntity())) {
            return;
        }

        outline.setColor(0xFF, 0x00, 0x00, 0xFF);
    }

    /**
     * True for a dangerous living entity while no screen is open, in either of two cases. The
     * local player's danger helmet sees it, or an owned danger-upgrade wolf sees it within the
     * wolf's own sight range while that wolf is within 96 blocks of the player.
     */
    public static boolean shouldForceDangerOutline(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(entity instanceof LivingEntity living)
                || minecraft.player == null
                || minecraft.screen != null
                || !isDangerousEntity(living)) {
            return false;
        }

        if (isHelmetDangerActive(minecraft) && isDangerousVisible(minecraft, living)) {
            return true;
        }

        for (Wolf wolf : ownedHelmetWolves(minecraft, BinocularsHelmetUpgrade.DANGER_SENSE)) {
            if (wolf.distanceToSqr(minecraft.player) <= DANGER_SENSE_RANGE * DANGER_SENSE_RANGE
                    && isDangerousVisibleToWolf(wolf, living)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies only with the local player as viewer. An invisible, living entity is revealed when
     * an owned wolf wearing the binocular helmet, with any upgrades, is within 32 blocks of it and
     * has line of sight to it.
     */
    public static boolean shouldRevealInvisibleEntity(Entity entity, Player viewer) {
        Minecraft minecraft = Minecraft.getInstance();
        if (viewer != minecraft.player || !(entity instanceof LivingEntity living) || entity == viewer || !entity.isInvisible() || !living.isAlive() || living.isRemoved()) {
            return false;
        }

        for (Wolf wolf : ownedHelmetWolves(minecraft, null)) {
            if (wolf.distanceToSqr(living) <= WOLF_INVISIBLE_REVEAL_RANGE * WOLF_INVISIBLE_REVEAL_RANGE
                    && wolf.hasLineOfSight(living)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the tick loop and the reset path setting dangerTarget in one place.
     */
    private static void updateDangerSense(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) {
            clearDangerSense(minecraft);
            return;
        }

        LivingEntity target = findDangerTarget(minecraft);
        dangerTarget = target;
    }

    /**
     * Clears only the ring target; the block and minecart lists run on their own schedule and are
     * cleared by clearDangerBlockSense.
     */
    private static void clearDangerSense(Minecraft minecraft) {
        dangerTarget = null;
    }

    /**
     * Runs every tick regardless of binocular observation, so owned helmet wolves keep scanning
     * while the player is not looking through optics.
     */
    private static void tickDangerSenseBlocks(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            clearDangerBlockSense();
            return;
        }

        List<LivingEntity> observers = dangerObservers(minecraft);
        if (observers.isEmpty()) {
            clearDangerBlockSense();
            return;
        }

        long gameTime = minecraft.level.getGameTime();
        // Throttle: after a scan at tick 100, ticks 101 to 104 return early and tick 105 rescans.
        // A game time earlier than the last scan, as after a time change, rescans immediately.
        if (dangerBlockScanTick != Long.MIN_VALUE && gameTime >= dangerBlockScanTick && gameTime - dangerBlockScanTick < DANGER_BLOCK_SCAN_INTERVAL_TICKS) {
            return;
        }

        dangerBlockScanTick = gameTime;
        scanDangerTargets(minecraft, observers);
    }

    /**
     * The player comes first when its helmet danger check passes, followed by every owned wolf
     * whose helmet has the danger upgrade.
     */
    private static List<LivingEntity> dangerObservers(Minecraft minecraft) {
        List<LivingEntity> observers = new ArrayList<>();
        if (isHelmetDangerActive(minecraft) && minecraft.player != null) {
            observers.add(minecraft.player);
        }
        observers.addAll(ownedHelmetWolves(minecraft, BinocularsHelmetUpgrade.DANGER_SENSE));
        return observers;
    }

    /**
     * Rebuilds the danger lists from scratch. It collects the union of chunk squares around all
     * observers and scans the loaded ones for visible danger blocks until the cap is reached. It
     * then adds the TNT minecarts that some observer can see.
     */
    private static void scanDangerTargets(Minecraft minecraft, List<LivingEntity> observers) {
        dangerBlocks.clear();
        dangerMinecarts.clear();
        if (minecraft.level == null) {
            return;
        }

        Set<ChunkPos> chunks = new HashSet<>();
        // ceil(96 / 16) = 6, so each observer contributes a 13 by 13 chunk square; overlapping
        // squares collapse in the set.
        int chunkRadius = (int) Math.ceil(DANGER_SENSE_RANGE / 16.0);
        for (LivingEntity observer : observers) {
            // Flooring before the shift keeps negative coordinates correct: x = −0.5 floors to −1,
            // which lies in chunk −1.
            int centerX = Mth.floor(observer.getX()) >> 4;
            int centerZ = Mth.floor(observer.getZ()) >> 4;
            for (int chunkX = centerX - chunkRadius; chunkX <= centerX + chunkRadius; chunkX++) {
                for (int chunkZ = centerZ - chunkRadius; chunkZ <= centerZ + chunkRadius; chunkZ++) {
                    chunks.add(new ChunkPos(chunkX, chunkZ));
                }
            }
        }

        Set<BlockPos> found = new HashSet<>();
        for (ChunkPos chunkPos : chunks) {
            // The false argument asks for loaded chunks only; an unloaded chunk comes back null
            // and is skipped.
            LevelChunk chunk = minecraft.level.getChunkSource().getChunk(chunkPos.x, chunkPos.z, false);
            if (chunk == null) {
                continue;
            }
            // A true return means the cap was reached, so no more chunks are scanned; minecarts
            // are still collected below.
            if (scanDangerChunk(minecraft.level, chunk, observers, found)) {
                break;
            }
        }

        // TNT minecarts have no cap. Each one is kept once, when an observer has its centre in
        // view and line of sight to it.
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof MinecartTNT minecart) || !minecart.isAlive() || minecart.isRemoved()) {
                continue;
            }
            Vec3 target = minecart.getBoundingBox().getCenter();
            for (LivingEntity observer : observers) {
                if (isInObserverView(observer, target, DANGER_SENSE_RANGE) && observer.hasLineOfSight(minecart)) {
                    dangerMinecarts.add(minecart);
                    break;
                }
            }
        }
    }

    /**
     * Returns true once the danger list reaches its cap. Before the 4096-block walk, a section is
     * skipped when it is all air, out of range of every observer, or its palette rules out danger
     * blocks.
     */
    private static boolean scanDangerChunk(Level level, LevelChunk chunk, List<LivingEntity> observers, Set<BlockPos> found) {
        ChunkPos chunkPos = chunk.getPos();
        int baseX = chunkPos.getMinBlockX();
        int baseZ = chunkPos.getMinBlockZ();
        LevelChunkSection[] sections = chunk.getSections();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // Converts the array index to a section Y, then to that section's lowest block Y by
            // multiplying by 16.
            int baseY = level.getSectionYFromSectionIndex(sectionIndex) << 4;
            if (section.hasOnlyAir() || !sectionCanContainDanger(baseX, baseY, baseZ, observers) || !section.maybeHas(BinocularClientEffects::isDangerBlock)) {
                continue;
            }

            for (int localY = 0; localY < 16; localY++) {
                for (int localX = 0; localX < 16; localX++) {
                    for (int localZ = 0; localZ < 16; localZ++) {
                        BlockState state = section.getBlockState(localX, localY, localZ);
                        if (!isDangerBlock(state)) {
                            continue;
                        }
                        BlockPos pos = new BlockPos(baseX + localX, baseY + localY, baseZ + localZ);
                        // Each candidate is tested against the observers; blocks hidden from all
                        // of them are not recorded.
                        if (!isDangerBlockVisible(level, observers, Vec3.atCenterOf(pos), pos)) {
                            continue;
                        }
                        // The shared set keeps positions unique across chunks, while the list
                        // keeps scan order for rendering.
                        if (found.add(pos)) {
                            dangerBlocks.add(pos);
                            if (dangerBlocks.size() >= MAX_DANGER_BLOCK_TARGETS) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Measures from each observer's eye to the nearest point of the 16-block cube. For an eye at y
     * 70 and a section spanning 0 to 16, the nearest y is 16, so dy = 54 before x and z are added.
     */
    private static boolean sectionCanContainDanger(int baseX, int baseY, int baseZ, List<LivingEntity> observers) {
        for (LivingEntity observer : observers) {
            double nearestX = Mth.clamp(observer.getX(), baseX, baseX + 16.0);
            double nearestY = Mth.clamp(observer.getEyeY(), baseY, baseY + 16.0);
            double nearestZ = Mth.clamp(observer.getZ(), baseZ, baseZ + 16.0);
            double dx = observer.getX() - nearestX;
            double dy = observer.getEyeY() - nearestY;
            double dz = observer.getZ() - nearestZ;
            if (dx * dx + dy * dy + dz * dz <= DANGER_SENSE_RANGE * DANGER_SENSE_RANGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispensers but not droppers, any pressure plate, and TNT. It is also passed to maybeHas as a
     * palette predicate, so it must depend only on the block state.
     */
    private static boolean isDangerBlock(BlockState state) {
        return state.getBlock() instanceof DispenserBlock && !(state.getBlock() instanceof DropperBlock)
                || state.getBlock() instanceof PressurePlateBlock
                || state.getBlock() instanceof TntBlock;
    }

    /**
     * A block counts when some observer has its centre in view and a ray from the eye to that
     * centre either misses everything or hits that block first. Outline shapes are used, so a
     * non-colliding block such as a pressure plate can be what the ray hits.
     */
    private static boolean isDangerBlockVisible(Level level, List<LivingEntity> observers, Vec3 target, BlockPos targetBlock) {
        for (LivingEntity observer : observers) {
            if (!isInObserverView(observer, target, DANGER_SENSE_RANGE)) {
                continue;
            }
            Vec3 start = observer.getEyePosition();
            BlockHitResult hit = level.clip(new ClipContext(
                    start,
                    target,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    observer
            ));
            if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(targetBlock)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dangerous means the entity implements Enemy or belongs to the monster spawn category.
     */
    private static boolean isDangerousEntity(LivingEntity entity) {
        return entity != null
                && (entity instanceof Enemy || entity.getType().getCategory() == MobCategory.MONSTER);
    }

    /**
     * Player-side check: within 96 blocks, not invisible to the player, and in line of sight.
     * Unlike the wolf version, it has no view-cone test.
     */
    private static boolean isDangerousVisible(Minecraft minecraft, LivingEntity entity) {
        return minecraft.player != null
                && entity != minecraft.player
                && entity.isAlive()
                && !entity.isRemoved()
                && isDangerousEntity(entity)
                && entity.distanceToSqr(minecraft.player) <= DANGER_SENSE_RANGE * DANGER_SENSE_RANGE
                && !entity.isInvisibleTo(minecraft.player)
                && minecraft.player.hasLineOfSight(entity);
    }

    /**
     * Wolf-side check: within the wolf's clamped follow range, inside its view cone toward the
     * entity's eyes, and in its line of sight.
     */
    private static boolean isDangerousVisibleToWolf(Wolf wolf, LivingEntity entity) {
        if (entity == wolf || !entity.isAlive() || entity.isRemoved() || !isDangerousEntity(entity)) {
            return false;
        }

        double range = wolfSightRange(wolf);
        return entity.distanceToSqr(wolf) <= range * range
                && isInObserverView(wolf, entity.getEyePosition(), range)
                && wolf.hasLineOfSight(entity);
    }

    /**
     * Casts from the player's eye along the camera look vector for up to 96 blocks, stopping at
     * the first colliding block. Among dangerous, visible, pickable entities whose slightly
     * inflated boxes the ray enters, the one with the nearest entry point wins.
     */
    private static LivingEntity findDangerTarget(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) {
            return null;
        }

        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 start = minecraft.player.getEyePosition();
        Vec3 direction = new Vec3(camera.getLookVector()).normalize();
        Vec3 end = start.add(direction.scale(DANGER_SENSE_RANGE));
        BlockHitResult blockHit = minecraft.level.clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                minecraft.player
        ));
        // All distances here are squared, so the block-hit limit is compared directly with the
        // squared entry distances below.
        double maxDistance = blockHit.getType() == HitResult.Type.MISS
                ? DANGER_SENSE_RANGE * DANGER_SENSE_RANGE
                : start.distanceToSqr(blockHit.getLocation());

        LivingEntity closest = null;
        double closestDistance = maxDistance;
        // Box around the whole ray, inflated by 1 so entities near the segment are still returned
        // by the query.
        AABB search = new AABB(start, end).inflate(1.0);
        for (LivingEntity entity : minecraft.level.getEntitiesOfClass(
                LivingEntity.class,
                search,
                candidate -> isDangerousVisible(minecraft, candidate) && candidate.isPickable()
        )) {
            // Adding 0.1 to the pick radius makes the target slightly easier to catch with the
            // ray.
            AABB bounds = entity.getBoundingBox().inflate(entity.getPickRadius() + 0.1);
            Optional<Vec3> hit = bounds.clip(start, end);
            if (hit.isEmpty()) {
                continue;
            }
            double distance = start.distanceToSqr(hit.get());
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = entity;
            }
        }
        return closest;
    }

    /**
     * While aiming, the simulated landing point takes precedence. Otherwise a 512-block ray from
     * the camera along its look vector returns the first block outline it hits, or null when it
     * hits nothing.
     */
    private static DistanceTarget getDistanceTarget(Minecraft minecraft) {
        if (isObservationFiring(minecraft) && aimPreviewPosition != null) {
            return new DistanceTarget(aimPreviewPosition, true);
        }
        if (minecraft.player == null || minecraft.level == null) {
            return null;
        }

        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 start = camera.getPosition();
        Vec3 direction = new Vec3(camera.getLookVector()).normalize();
        // A zero look vector normalizes to zero and would give a degenerate ray.
        if (direction.lengthSqr() < 1.0E-8) {
            return null;
        }

        BlockHitResult blockHit = minecraft.level.clip(new ClipContext(
                start,
                start.add(direction.scale(DISTANCE_TARGET_RANGE)),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                minecraft.player
        ));
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            return new DistanceTarget(blockHit.getLocation(), false);
        }
        return null;
    }

    /**
     * Pulses are aligned to game time: a scan at tick 200 shows outlines until tick 240, when they
     * are cleared, and the next scan comes at 300. Observers that appear at tick 250 wait until
     * 300.
     */
    private static void tickTreasureSense(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            clearTreasureSense();
            return;
        }

        List<LivingEntity> observers = treasureObservers(minecraft);
        if (observers.isEmpty()) {
            clearTreasureSense();
            return;
        }

        long gameTime = minecraft.level.getGameTime();
        if (treasurePulseStart != Long.MIN_VALUE) {
            long elapsed = gameTime - treasurePulseStart;
            // A negative elapsed time, as after game time moves backwards, also ends the pulse.
            if (elapsed < 0 || elapsed >= TREASURE_PULSE_DURATION_TICKS) {
                treasureBlocks.clear();
                treasureMinecarts.clear();
                treasurePulseStart = Long.MIN_VALUE;
            }
        }
        // The inequality stops a second call on the same game time from rescanning while game time
        // stands still.
        if (Math.floorMod(gameTime, TREASURE_PULSE_INTERVAL_TICKS) == 0 && treasurePulseStart != gameTime) {
            treasurePulseStart = gameTime;
            scanTreasureTargets(minecraft, observers);
        }
    }

    /**
     * The player comes first when its treasure helmet check passes, followed by owned wolves whose
     * helmet has the treasure upgrade.
     */
    private static List<LivingEntity> treasureObservers(Minecraft minecraft) {
        List<LivingEntity> observers = new ArrayList<>();
        if (isHelmetTreasureActive(minecraft) && minecraft.player != null) {
            observers.add(minecraft.player);
        }
        observers.addAll(ownedHelmetWolves(minecraft, BinocularsHelmetUpgrade.TREASURE));
        return observers;
    }

    /**
     * Same shape as the danger scan with a 48-block radius: ceil(48 / 16) = 3 gives 7 by 7 chunks
     * per observer. It scans loaded chunks only and stops at the block cap; chest minecarts follow
     * without a cap.
     */
    private static void scanTreasureTargets(Minecraft minecraft, List<LivingEntity> observers) {
        treasureBlocks.clear();
        treasureMinecarts.clear();
        if (minecraft.level == null) {
            return;
        }

        Set<ChunkPos> chunks = new HashSet<>();
        int chunkRadius = (int) Math.ceil(TREASURE_SENSE_RANGE / 16.0);
        for (LivingEntity observer : observers) {
            int centerX = Mth.floor(observer.getX()) >> 4;
            int centerZ = Mth.floor(observer.getZ()) >> 4;
            for (int chunkX = centerX - chunkRadius; chunkX <= centerX + chunkRadius; chunkX++) {
                for (int chunkZ = centerZ - chunkRadius; chunkZ <= centerZ + chunkRadius; chunkZ++) {
                    chunks.add(new ChunkPos(chunkX, chunkZ));
                }
            }
        }

        Set<BlockPos> found = new HashSet<>();
        for (ChunkPos chunkPos : chunks) {
            LevelChunk chunk = minecraft.level.getChunkSource().getChunk(chunkPos.x, chunkPos.z, false);
            if (chunk == null) {
                continue;
            }
            if (scanTreasureChunk(minecraft.level, chunk, observers, found)) {
                break;
            }
        }

        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof MinecartChest chest) || !chest.isAlive()) {
                continue;
            }
            // With a null block, the "ray hit the target" shortcut cannot apply, so a minecart
            // passes only when the path is clear or crosses at most one obstruction.
            if (isTreasureVisible(minecraft.level, observers, chest.getBoundingBox().getCenter(), null)) {
                treasureMinecarts.add(chest);
            }
        }
    }

    private static boolean scanTreasureChunk(Level level, LevelChunk chunk, List<LivingEntity> observers, Set<BlockPos> found) {
        ChunkPos chunkPos = chunk.getPos();
        int baseX = chunkPos.getMinBlockX();
        int baseZ = chunkPos.getMinBlockZ();
        LevelChunkSection[] sections = chunk.getSections();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            int baseY = level.getSectionYFromSectionIndex(sectionIndex) << 4;
            // Same cheap section filters as the danger scan, using the treasure radius and
            // predicate.
            if (section.hasOnlyAir() || !sectionCanContainTreasure(baseX, baseY, baseZ, observers) || !section.maybeHas(BinocularClientEffects::isTreasureBlock)) {
                continue;
            }

            for (int localY = 0; localY < 16; localY++) {
                for (int localX = 0; localX < 16; localX++) {
                    for (int localZ = 0; localZ < 16; localZ++) {
                        BlockState state = section.getBlockState(localX, localY, localZ);
                        if (!isTreasureBlock(state)) {
                            continue;
                        }

                        BlockPos pos = new BlockPos(baseX + localX, baseY + localY, baseZ + localZ);
                        if (!isTreasureVisible(level, observers, Vec3.atCenterOf(pos), pos)) {
                            continue;
                        }
                        if (found.add(pos)) {
                            treasureBlocks.add(pos);
                            if (treasureBlocks.size() >= MAX_TREASURE_TARGETS) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean sectionCanContainTreasure(int baseX, int baseY, int baseZ, List<LivingEntity> observers) {
        for (LivingEntity observer : observers) {
            double nearestX = Mth.clamp(observer.getX(), baseX, baseX + 16.0);
            double nearestY = Mth.clamp(observer.getEyeY(), baseY, baseY + 16.0);
            double nearestZ = Mth.clamp(observer.getZ(), baseZ, baseZ + 16.0);
            double dx = observer.getX() - nearestX;
            double dy = observer.getEyeY() - nearestY;
            double dz = observer.getZ() - nearestZ;
            if (dx * dx + dy * dy + dz * dz <= TREASURE_SENSE_RANGE * TREASURE_SENSE_RANGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ores by tag, chests and barrels. As a fallback on the registry id, any block whose path
     * contains "ore" counts, whatever its namespace.
     */
    private static boolean isTreasureBlock(BlockState state) {
        if (state.is(Tags.Blocks.ORES) || state.getBlock() instanceof ChestBlock || state.getBlock() instanceof BarrelBlock) {
            return true;
        }
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return blockId != null && blockId.getPath().contains("ore");
    }

    /**
     * Passes when an observer has the target inside its view cone and a path to it that crosses at
     * most one obstructing block.
     */
    private static boolean isTreasureVisible(Level level, List<LivingEntity> observers, Vec3 target, BlockPos targetBlock) {
        for (LivingEntity observer : observers) {
            if (isInObserverView(observer, target, TREASURE_SENSE_RANGE) && canSeeTreasureThroughOneBlock(level, observer, target, targetBlock)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows seeing through a single obstruction. The first clip from eye to target passes if it
     * misses or lands on the target. Otherwise the ray restarts 1.01 blocks past the first hit
     * point, and a second clip must miss or land on the target. Collider shapes are used, so
     * blocks without collision do not obstruct.
     */
    private static boolean canSeeTreasureThroughOneBlock(Level level, LivingEntity observer, Vec3 target, BlockPos targetBlock) {
        Vec3 start = observer.getEyePosition();
        Vec3 delta = target.subtract(start);
        // A target at the eye counts as visible, which also avoids normalizing a zero vector.
        if (delta.lengthSqr() < 1.0E-8) {
            return true;
        }

        Vec3 direction = delta.normalize();
        BlockHitResult first = level.clip(new ClipContext(
                start,
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                observer
        ));
        // && binds tighter than ||, so the block comparison applies only when a target block was
        // given.
        if (first.getType() == HitResult.Type.MISS || targetBlock != null && first.getBlockPos().equals(targetBlock)) {
            return true;
        }

        Vec3 afterFirstBlock = first.getLocation().add(direction.scale(1.01));
        // If the step lands within 0.01 blocks of the target (1.0E-4 squared), no segment is left
        // to test and the target counts as hidden.
        if (afterFirstBlock.distanceToSqr(target) < 1.0E-4) {
            return false;
        }

        BlockHitResult second = level.clip(new ClipContext(
                afterFirstBlock,
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                observer
        ));
        return second.getType() == HitResult.Type.MISS
                || targetBlock != null && second.getBlockPos().equals(targetBlock);
    }

    /**
     * Returns wolves in the rendered entity list that are alive, tamed, owned by the local player
     * and wearing the binocular helmet. A null upgrade accepts any such helmet; otherwise the
     * helmet must carry that upgrade.
     */
    private static List<Wolf> ownedHelmetWolves(Minecraft minecraft, BinocularsHelmetUpgrade requiredUpgrade) {
        if (minecraft.player == null || minecraft.level == null) {
            return List.of();
        }

        List<Wolf> wolves = new ArrayList<>();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof Wolf wolf) || !wolf.isAlive() || wolf.isRemoved() || !wolf.isTame()
                    || !minecraft.player.getUUID().equals(wolf.getOwnerUUID())) {
                continue;
            }

            ItemStack helmet = wolf.getItemBySlot(EquipmentSlot.HEAD);
            if (!(helmet.getItem() instanceof BinocularsHelmetItem)
                    || requiredUpgrade != null && !BinocularsHelmetItem.hasUpgrade(helmet, requiredUpgrade)) {
                continue;
            }

            wolves.add(wolf);
        }
        return wolves;
    }

    private static double wolfSightRange(Wolf wolf) {
        // Follow range clamped to between 24 and 64 blocks: a wolf with 40 keeps 40, while one
        // with 16 gets 24.
        return Math.max(24.0, Math.min(64.0, wolf.getAttributeValue(Attributes.FOLLOW_RANGE)));
    }

    /**
     * True when the target is within range of the observer's eye and inside the view cone set by
     * TREASURE_VIEW_DOT; a target at the eye itself counts.
     */
    private static boolean isInObserverView(LivingEntity observer, Vec3 target, double range) {
        Vec3 delta = target.subtract(observer.getEyePosition());
        double distanceSqr = delta.lengthSqr();
        if (distanceSqr > range * range) {
            return false;
        }
        if (distanceSqr < 1.0E-8) {
            return true;
        }

        return delta.normalize().dot(observer.getLookAngle()) >= TREASURE_VIEW_DOT;
    }

    /**
     * Also resets the pulse start, so no stale pulse is treated as active.
     */
    private static void clearTreasureSense() {
        treasureBlocks.clear();
        treasureMinecarts.clear();
        treasurePulseStart = Long.MIN_VALUE;
    }

    /**
     * Resetting the scan tick makes the next observer trigger a scan on its first tick.
     */
    private static void clearDangerBlockSense() {
        dangerBlocks.clear();
        dangerMinecarts.clear();
        dangerBlockScanTick = Long.MIN_VALUE;
    }

    /**
     * Active for elapsed game ticks 0 to 39 after the pulse start.
     */
    private static boolean isTreasurePulseActive(Minecraft minecraft) {
        if (minecraft.level == null || treasurePulseStart == Long.MIN_VALUE) {
            return false;
        }

        long elapsed = minecraft.level.getGameTime() - treasurePulseStart;
        return elapsed >= 0 && elapsed < TREASURE_PULSE_DURATION_TICKS;
    }

    /**
     * Based on game time, so alpha changes per tick rather than per frame. Elapsed 0 gives 0.125,
     * elapsed 7 to 32 gives 1.0, elapsed 36 gives 0.5, and elapsed 39 gives 0.125.
     */
    private static float treasurePulseAlpha(Minecraft minecraft) {
        if (!isTreasurePulseActive(minecraft)) {
            return 0.0F;
        }

        long elapsed = minecraft.level.getGameTime() - treasurePulseStart;
        float fadeIn = Mth.clamp((elapsed + 1) / (float) TREASURE_FADE_TICKS, 0.0F, 1.0F);
        float fadeOut = Mth.clamp((TREASURE_PULSE_DURATION_TICKS - elapsed) / (float) TREASURE_FADE_TICKS, 0.0F, 1.0F);
        return fadeIn * fadeOut;
    }

    /**
     * Uses the ticks counted down in tickBinoculars. Right after a scroll, with 30 ticks left,
     * alpha is 0; one tick later fadeIn is 0.2. From 5 elapsed ticks it is fully opaque until
     * fewer than 8 ticks remain; with 4 left it is 0.5.
     */
    private static void renderZoomIndicator(Minecraft minecraft, GuiGraphics graphics) {
        if (zoomIndicatorText == null || zoomIndicatorTicks <= 0) {
            return;
        }

        int elapsed = ZOOM_INDICATOR_TICKS - zoomIndicatorTicks;
        float fadeIn = Math.min(1.0F, elapsed / 5.0F);
        float fadeOut = Math.min(1.0F, zoomIndicatorTicks / 8.0F);
        // Alpha goes in the top byte of the colour, combined with white.
        int alpha = Mth.clamp((int) (255.0F * fadeIn * fadeOut), 0, 0xFF);
        // Right-aligned 12 GUI pixels from the screen edge and centred vertically.
        int x = graphics.guiWidth() - minecraft.font.width(zoomIndicatorText) - 12;
        int y = graphics.guiHeight() / 2 - minecraft.font.lineHeight / 2;
        graphics.drawString(minecraft.font, Component.literal(zoomIndicatorText), x, y, alpha << 24 | 0xFFFFFF, true);
    }

    /**
     * In projectile mode the rendered view turns toward the simulated landing point instead of the
     * player's facing, easing from the current angles. Outside that mode the smoothing seed is
     * dropped.
     */
    @SubscribeEvent
    public static void onBinocularCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null
                || !minecraft.options.getCameraType().isFirstPerson()
                || event.getCamera().getEntity() != minecraft.player
                || !isObservationFiring(minecraft)
                || aimPreviewPosition == null) {
            cameraSmoothingInitialized = false;
            return;
        }

        Vec3 delta = aimPreviewPosition.subtract(event.getCamera().getPosition());
        double horizontalDistance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // When the camera sits on the point, the angles are left as they are, without resetting
        // smoothing.
        if (delta.lengthSqr() < 1.0E-8) {
            return;
        }

        // Converts to Minecraft yaw, where 0 faces +Z: a delta of (0, 0, 10) gives an atan2 of 90
        // degrees, minus 90, which is 0. Pitch is negated because positive pitch looks down.
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontalDistance));
        if (!cameraSmoothingInitialized) {
            smoothedCameraYaw = event.getYaw();
            smoothedCameraPitch = event.getPitch();
            cameraSmoothingInitialized = true;
        }

        long frameTimeNs = minecraft.getFrameTimeNs();
        // Same frame-time clamp as the zoom easing; at the 0.1-second cap one frame closes about
        // 75% of the angular gap.
        double frameSeconds = frameTimeNs > 0L ? Mth.clamp(frameTimeNs / 1_000_000_000.0, 1.0 / 240.0, 0.1) : 1.0 / 60.0;
        float smoothing = (float) (1.0 - Math.exp(-CAMERA_SMOOTHING_SPEED * frameSeconds));
        // Wrapping the difference takes the short way round: from 170 toward −170 the step is +20
        // degrees, not −340.
        smoothedCameraYaw += Mth.wrapDegrees(yaw - smoothedCameraYaw) * smoothing;
        smoothedCameraPitch = Mth.lerp(smoothing, smoothedCameraPitch, pitch);
        event.setYaw(smoothedCameraYaw);
        event.setPitch(smoothedCameraPitch);
    }

    /**
     * The scope square is 1.125 times the shorter screen side, centred and drawn at z −90, with
     * the four margins around it filled opaque black. On a 480 by 270 GUI the size is 303, left is
     * 88 and right is 391.
     */
    private static void renderObservationScope(GuiGraphics graphics) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int scopeSize = Mth.floor(Math.min(width, height) * 1.125F);
        int left = (width - scopeSize) / 2;
        int top = (height - scopeSize) / 2;
        int right = left + scopeSize;
        int bottom = top + scopeSize;

        RenderSystem.enableBlend();
        graphics.blit(SPYGLASS_SCOPE, left, top, -90, 0.0F, 0.0F, scopeSize, scopeSize, scopeSize, scopeSize);
        RenderSystem.disableBlend();
        graphics.fill(0, bottom, width, height, 0xFF000000);
        graphics.fill(0, 0, width, top, 0xFF000000);
        graphics.fill(0, top, left, bottom, 0xFF000000);
        graphics.fill(right, top, width, bottom, 0xFF000000);
    }

    /**
     * Projects the aim point into GUI space with the same narrowed FOV used for observation:
     * configured FOV × the player's FOV modifier × 0.1, divided by the eased zoom. It draws an
     * 8-pixel square there, clamped to 4 pixels inside the screen edge.
     */
    private static void renderAimPreviewHud(Minecraft minecraft, GuiGraphics graphics) {
        if (aimPreviewPosition == null || !isObservationFiring(minecraft)) {
            return;
        }

        // The HUD marker is only drawn for aim points at least 64 blocks from the camera.
        if (minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(aimPreviewPosition) < 4096.0) {
            return;
        }

        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 relative = aimPreviewPosition.subtract(camera.getPosition());
        Vec3 forward = new Vec3(camera.getLookVector());
        double depth = relative.dot(forward);
        // Points behind the camera, or almost on its plane, cannot be projected.
        if (depth <= 0.05) {
            return;
        }

        double aspect = (double) minecraft.getWindow().getGuiScaledWidth()
                / (double) minecraft.getWindow().getGuiScaledHeight();
        double fov = (double) minecraft.options.fov().get()
                * (double) minecraft.player.getFieldOfViewModifier()
                * 0.1;
        fov /= Math.max(0.05, renderedZoom);
        double tanHalfFov = Math.tan(Math.toRadians(fov) * 0.5);
        // Guards the division below against a degenerate tangent.
        if (!Double.isFinite(tanHalfFov) || tanHalfFov <= 0.0) {
            return;
        }

        Vec3 left = new Vec3(camera.getLeftVector());
        Vec3 up = new Vec3(camera.getUpVector());
        double screenWidth = minecraft.getWindow().getGuiScaledWidth();
        double screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // A point on the camera's left has a positive left component and so lands left of centre;
        // a point dead ahead has zero left and up components and lands at the centre.
        int x = (int) Math.round(screenWidth * 0.5 - (screenWidth * 0.5) * relative.dot(left) / (depth * tanHalfFov * aspect));
        int y = (int) Math.round(screenHeight * 0.5 - (screenHeight * 0.5) * relative.dot(up) / (depth * tanHalfFov));
        x = Mth.clamp(x, 4, (int) screenWidth - 4);
        y = Mth.clamp(y, 4, (int) screenHeight - 4);

        // Translucent red when the shot ends on an entity or a target block, translucent white
        // otherwise.
        graphics.fill(x - 4, y - 4, x + 4, y + 4, aimPreviewHitsEntity || aimPreviewHitsTargetBlock ? 0x80FF0000 : 0x80FFFFFF);
    }

    /**
     * Draws a 0.32-block cube at the aim point after particles. The pose is translated to the
     * point relative to the camera, and the batch is flushed right away so the cube is drawn in
     * this stage.
     */
    @SubscribeEvent
    public static void onBinocularAimPreview(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || aimPreviewPosition == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null || !isObservationFiring(minecraft)) {
            return;
        }

        Vec3 cameraPosition = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.translate(aimPreviewPosition.x - cameraPosition.x,
                aimPreviewPosition.y - cameraPosition.y,
                aimPreviewPosition.z - cameraPosition.z);

        VertexConsumer consumer = minecraft.renderBuffers().bufferSource().getBuffer(RenderType.debugQuads());
        renderPreviewCube(poseStack, consumer, 0.16F, aimPreviewHitsEntity || aimPreviewHitsTargetBlock ? 0x80FF0000 : 0x80FFFFFF);
        minecraft.renderBuffers().bufferSource().endBatch(RenderType.debugQuads());
        poseStack.popPose();
    }

    /**
     * Renders the danger ring, danger block outlines and treasure pulse after particles. The pose
     * is shifted by the negative camera position so boxes can use world coordinates, and each
     * layer is flushed before the next.
     */
    @SubscribeEvent
    public static void onBinocularSenseOverlays(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return;
        }

        // Also requires the helmet danger check to pass at render time.
        boolean showDangerRing = dangerTarget != null && dangerTarget.isAlive() && !dangerTarget.isRemoved() && isHelmetDangerActive(minecraft);
        // Not tied to the helmet: lists filled by wolf observers are shown too.
        boolean showDangerBlocks = !dangerBlocks.isEmpty() || !dangerMinecarts.isEmpty();
        boolean showTreasurePulse = isTreasurePulseActive(minecraft)
                && (!treasureBlocks.isEmpty() || !treasureMinecarts.isEmpty());
        if (!showDangerRing && !showDangerBlocks && !showTreasurePulse) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPosition = event.getCamera().getPosition();
        poseStack.pushPose();
        poseStack.translate(-cameraPosition.x, -cameraPosition.y, -cameraPosition.z);
        if (showDangerRing) {
            // The ring uses the standard lines type, not the no-depth type that the other two
            // layers use.
            VertexConsumer dangerLines = minecraft.renderBuffers().bufferSource().getBuffer(RenderType.lines());
            renderDangerAlertRing(minecraft.level, poseStack, dangerLines, dangerTarget);
            minecraft.renderBuffers().bufferSource().endBatch(RenderType.lines());
        }
        if (showDangerBlocks) {
            VertexConsumer dangerTargetLines = minecraft.renderBuffers().bufferSource().getBuffer(TREASURE_LINES);
            renderDangerBlockOutlines(minecraft.level, poseStack, dangerTargetLines);
            minecraft.renderBuffers().bufferSource().endBatch(TREASURE_LINES);
        }
        if (showTreasurePulse) {
            VertexConsumer treasureLines = minecraft.renderBuffers().bufferSource().getBuffer(TREASURE_LINES);
            renderTreasureOutlines(minecraft.level, poseStack, treasureLines, treasurePulseAlpha(minecraft));
            minecraft.renderBuffers().bufferSource().endBatch(TREASURE_LINES);
        }
        poseStack.popPose();
    }

    private static void renderDangerBlockOutlines(Level level, PoseStack poseStack, VertexConsumer consumer) {
        for (BlockPos pos : dangerBlocks) {
            // Positions are re-checked against the current block, so blocks removed since the last
            // scan are not outlined.
            if (!isDangerBlock(level.getBlockState(pos))) {
                continue;
            }
            // The box extends 0.002 beyond each face and is drawn red at 0.95 alpha.
            LevelRenderer.renderLineBox(poseStack,
                    consumer,
                    pos.getX() - 0.002,
                    pos.getY() - 0.002,
                    pos.getZ() - 0.002,
                    pos.getX() + 1.002,
                    pos.getY() + 1.002,
                    pos.getZ() + 1.002,
                    1.0F,
                    0.05F,
                    0.05F,
                    0.95F);
        }

        // Minecarts that died or were removed since the scan are skipped; the box is their
        // bounding box grown by 0.03.
        for (MinecartTNT minecart : dangerMinecarts) {
            if (minecart.isAlive() && !minecart.isRemoved()) {
                LevelRenderer.renderLineBox(poseStack,
                        consumer,
                        minecart.getBoundingBox().inflate(0.03),
                        1.0F,
                        0.05F,
                        0.05F,
                        0.95F);
            }
        }
    }

    /**
     * Marks ground blocks on a circle around the entity, with radius equal to its follow range
     * clamped to 4 to 96. A range of 16 gives 80 samples; 64 would give 320 but is capped at 240;
     * the minimum range of 4 still gets 24. Samples that land on the same ground block are merged.
     */
    private static void renderDangerAlertRing(Level level, PoseStack poseStack, VertexConsumer consumer, LivingEntity target) {
        double range = Math.max(4.0, Math.min(DANGER_SENSE_RANGE, target.getAttributeValue(Attributes.FOLLOW_RANGE)));
        int segments = Mth.clamp((int) Math.ceil(range * 5.0), 24, 240);
        Set<BlockPos> ringBlocks = new HashSet<>();
        for (int index = 0; index < segments; index++) {
            double angle = Math.PI * 2.0 * index / segments;
            BlockPos sample = BlockPos.containing(
                    target.getX() + Math.cos(angle) * range,
                    target.getY(),
                    target.getZ() + Math.sin(angle) * range
            );
            // Samples with no ground in the scanned column are dropped.
            BlockPos ground = findDangerRingGround(level, sample, target.getY());
            if (ground != null) {
                ringBlocks.add(ground);
            }
        }

        for (BlockPos pos : ringBlocks) {
            // Inset by 0.01 on each side and drawn red at 0.90 alpha.
            LevelRenderer.renderLineBox(poseStack,
                    consumer,
                    pos.getX() + 0.01,
                    pos.getY() + 0.01,
                    pos.getZ() + 0.01,
                    pos.getX() + 0.99,
                    pos.getY() + 0.99,
                    pos.getZ() + 0.99,
                    1.0F,
                    0.05F,
                    0.05F,
                    0.90F);
        }
    }

    /**
     * Scans down the column from 8 blocks above the entity's feet to 24 below, kept within the
     * build height, and returns the first position with a collision shape. Feet at y 64.5 scan
     * from 72 down to 40; an empty column returns null.
     */
    private static BlockPos findDangerRingGround(Level level, BlockPos sample, double targetY) {
        int top = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(targetY) + 8);
        int bottom = Math.max(level.getMinBuildHeight(), Mth.floor(targetY) - 24);
        for (int y = top; y >= bottom; y--) {
            BlockPos pos = new BlockPos(sample.getX(), y, sample.getZ());
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Orange outlines whose alpha is 0.92 times the pulse alpha, so they fade in and out with the
     * pulse.
     */
    private static void renderTreasureOutlines(Level level, PoseStack poseStack, VertexConsumer consumer, float pulseAlpha) {
        float lineAlpha = 0.92F * pulseAlpha;
        for (BlockPos pos : treasureBlocks) {
            // Re-checked so that mined blocks disappear before the pulse ends.
            if (!isTreasureBlock(level.getBlockState(pos))) {
                continue;
            }

            LevelRenderer.renderLineBox(poseStack,
                    consumer,
                    pos.getX() - 0.002,
                    pos.getY() - 0.002,
                    pos.getZ() - 0.002,
                    pos.getX() + 1.002,
                    pos.getY() + 1.002,
                    pos.getZ() + 1.002,
                    1.0F,
                    0.48F,
                    0.03F,
                    lineAlpha);
        }

        for (MinecartChest chest : treasureMinecarts) {
            if (chest.isAlive() && !chest.isRemoved()) {
                LevelRenderer.renderLineBox(poseStack,
                        consumer,
                        chest.getBoundingBox().inflate(0.03),
                        1.0F,
                        0.48F,
                        0.03F,
                        lineAlpha);
            }
        }
    }

    /**
     * Emits the six faces of an axis-aligned cube centred on the current pose origin; a half size
     * of 0.16 gives 0.32 blocks per side. The colour is ARGB.
     */
    private static void renderPreviewCube(PoseStack poseStack, VertexConsumer consumer, float halfSize, int color) {
        PoseStack.Pose pose = poseStack.last();
        float min = -halfSize;
        float max = halfSize;
        addQuad(consumer, pose, min, min, min, max, min, min, max, min, max, min, min, max, color);
        addQuad(consumer, pose, min, max, min, min, max, max, max, max, max, max, max, min, color);
        addQuad(consumer, pose, min, min, min, min, min, max, min, max, max, min, max, min, color);
        addQuad(consumer, pose, max, min, min, max, max, min, max, max, max, max, min, max, color);
        addQuad(consumer, pose, min, min, min, min, max, min, max, max, min, max, min, min, color);
        addQuad(consumer, pose, min, min, max, max, min, max, max, max, max, min, max, max, color);
    }

    /**
     * Writes one quad as four vertices through the pose matrix, all in the same colour.
     */
    private static void addQuad(VertexConsumer consumer, PoseStack.Pose pose,
                                float x1, float y1, float z1,
                                float x2, float y2, float z2,
                                float x3, float y3, float z3,
                                float x4, float y4, float z4,
                                int color) {
        consumer.addVertex(pose.pose(), x1, y1, z1).setColor(color);
        consumer.addVertex(pose.pose(), x2, y2, z2).setColor(color);
        consumer.addVertex(pose.pose(), x3, y3, z3).setColor(color);
        consumer.addVertex(pose.pose(), x4, y4, z4).setColor(color);
    }

    /**
     * Simulates the shot step by step from just below the eye and returns its first block or
     * living-entity hit. It returns null when the draw is too weak or nothing is hit within 300
     * steps.
     */
    private static AimPreview calculateAimPreview(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null || !isObservationFiring(minecraft)) {
            return null;
        }

        // A deferred throw has not started a use, so the main-hand stack is read; a charging use
        // reads the use item.
        ItemStack projectile = deferredProjectileObservation
                ? minecraft.player.getMainHandItem()
                : minecraft.player.getUseItem();
        double power = 1.0;
        double speed;
        double gravity;
        if (projectile.getItem() instanceof BowItem) {
            // Draw time is capped at 20 ticks, where bow power reaches 1.0; a draw below 0.1 power
            // gives no preview.
            int drawTicks = Math.min(minecraft.player.getTicksUsingItem(), 20);
            power = BowItem.getPowerForTime(drawTicks);
            if (power < 0.1) {
                return null;
            }
            speed = ARROW_SPEED;
            gravity = ARROW_GRAVITY;
        } else if (projectile.getItem() instanceof CrystalCanItem) {
            // Crystal cans need 8 ticks of use before a preview appears. Speed then grows linearly
            // to 2.0 at 20 ticks; 10 ticks gives 0.8 + 0.5 × 1.2 = 1.4.
            int drawTicks = minecraft.player.getTicksUsingItem();
            if (drawTicks < 8) {
                return null;
            }
            speed = 0.8 + Math.min(1.0, drawTicks / 20.0) * 1.2;
            gravity = 0.03;
        } else if (projectile.getItem() instanceof CrossbowItem) {
            // Charged crossbow: a fixed speed with arrow gravity.
            speed = 3.15;
            gravity = ARROW_GRAVITY;
        } else if (projectile.is(Items.WIND_CHARGE)) {
            // Wind charges are simulated without gravity.
            speed = 1.5;
            gravity = 0.0;
        } else { // snowballs, eggs and ender pearls
            speed = 1.5;
            gravity = 0.03;
        }

        // The player's movement is added to the launch velocity, except vertical movement while
        // standing on the ground.
        Vec3 position = minecraft.player.getEyePosition(1.0F).add(0.0, -0.1, 0.0);
        Vec3 movement = minecraft.player.getKnownMovement();
        Vec3 velocity = minecraft.player.getViewVector(1.0F).normalize().scale(power * speed).add(
                movement.x,
                minecraft.player.onGround() ? 0.0 : movement.y,
                movement.z
        );

        // Each step tests the segment from the current position to the next. An entity hit wins
        // when there is no block hit or the entity is no farther away than the block.
        for (int tick = 0; tick < AIM_PREVIEW_MAX_TICKS; tick++) {
            Vec3 next = position.add(velocity);
            BlockHitResult blockHit = minecraft.level.clip(new ClipContext(
                    position,
                    next,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    minecraft.player
            ));
            // Fluids are ignored, so the preview passes straight through water and lava.
            boolean hasBlockHit = blockHit.getType() != HitResult.Type.MISS;

            EntityHit entityHit = findLivingEntityHit(minecraft, position, next);
            if (entityHit != null && (!hasBlockHit || position.distanceToSqr(entityHit.position()) <= position.distanceToSqr(blockHit.getLocation()))) {
                return new AimPreview(entityHit.position(), true, false);
            }

            // A block hit records whether the block is a target block, which turns the markers
            // red.
            if (hasBlockHit) {
                return new AimPreview(blockHit.getLocation(),
                        false,
                        minecraft.level.getBlockState(blockHit.getBlockPos()).getBlock() instanceof TargetBlock);
            }

            // Update order is move, then scale by drag, then subtract gravity. For a level
            // full-power arrow with no player movement, 3.0 forward becomes 2.97 forward and 0.05
            // down after the first step.
            position = next;
            velocity = velocity.scale(ARROW_DRAG).add(0.0, -gravity, 0.0);
        }
        return null;
    }

    /**
     * Finds the nearest point where the segment enters a living, alive, pickable entity other than
     * the local player, using boxes inflated by pick radius; returns null when the segment touches
     * none.
     */
    private static EntityHit findLivingEntityHit(Minecraft minecraft, Vec3 start, Vec3 end) {
        AABB search = new AABB(start, end).inflate(1.0);
        EntityHit closest = null;
        double closestDistance = Double.POSITIVE_INFINITY;
        for (Entity candidate : minecraft.level.getEntities(minecraft.player, search, entity -> entity instanceof LivingEntity && entity.isAlive() && entity.isPickable())) {
            AABB bounds = candidate.getBoundingBox().inflate(candidate.getPickRadius());
            Optional<Vec3> hit = bounds.clip(start, end);
            if (hit.isEmpty()) {
                continue;
            }
            double distance = start.distanceToSqr(hit.get());
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = new EntityHit(hit.get());
            }
        }
        return closest;
    }

    /**
     * Holds the entry point of a simulated shot into an entity.
     */
    private record EntityHit(Vec3 position) {
    }

    /**
     * Landing point and what it hit; at most one of the two flags is true.
     */
    private record AimPreview(Vec3 position, boolean entityHit, boolean targetBlockHit) {
    }

    /**
     * Point for the distance readout and share payload, with a flag for whether it came from the
     * aim preview.
     */
    private record DistanceTarget(Vec3 position, boolean projectile) {
    }
}
