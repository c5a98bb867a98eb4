/*
 * Connects client game events to the shared AwardCinema state. Every client tick first advances
 * AwardCinema, and logout or replacement of the local player resets it. While
 * AwardCinema.ceremonyLocked() is true, movement input is zeroed and mouse, scroll, container and
 * entity interactions are cancelled. When not locked, use or attack either cancels a pending offer
 * or accepts an aimed one, and the HUD shows an accept prompt whenever an aimed offer exists. The
 * nested Registration class, on the mod bus, installs AwardPayloads callbacks and adds
 * AwardCinemaLayer to living renderers.
 */
package com.soldarel.client.awards;

import com.soldarel.network.AwardPayloads;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class AwardCinemaEvents {
    private static final Component ACCEPT = Component.translatable("gui.soldarel.award.accept");

    private AwardCinemaEvents() {}

    /**
     * HIGHEST priority lets AwardCinema advance before lower-priority Pre tick listeners read its
     * state.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ClientTickEvent.Pre event) {
        AwardCinema.tick();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        AwardCinema.reset();
    }

    /**
     * Clone fires when the client player object is recreated, so scene state is cleared then as
     * well as on logout.
     */
    @SubscribeEvent
    public static void clonePlayer(ClientPlayerNetworkEvent.Clone event) {
        AwardCinema.reset();
    }

    /**
     * Only client-side mobs in a scene whose packet phase is 1 are touched, and every such mob
     * loses its velocity. The receiver and giver then return and keep ticking, while any other mob
     * in the scene has its tick cancelled. A mob in a phase-2 scene returns at the phase check
     * unchanged.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void freezeWitness(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Mob mob) || !mob.level().isClientSide()) {
            return;
        }
        AwardCinema.SceneState scene = AwardCinema.scene(mob);
        if (scene == null || scene.packet().phase() != 1) {
            return;
        }
        mob.setDeltaMovement(Vec3.ZERO);
        if (mob.getId() == scene.packet().receiver() || mob.getId() == scene.packet().giver()) {
            return;
        }
        // Onlookers stand still: their walk animation settles to zero and their tick is skipped.
        mob.walkAnimation.update(0.0F, 1.0F);
        mob.walkAnimation.update(0.0F, 1.0F);
        // Cancelling the Pre entity tick skips this mob's whole tick, so its AI and movement do
        // not run.
        event.setCanceled(true);
    }

    /**
     * Post runs after the tick, so velocity set by the receiver's own AI during that tick is
     * discarded. The giver is not zeroed here.
     */
    @SubscribeEvent
    public static void recipientMotion(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || !mob.level().isClientSide()) return;
        AwardCinema.SceneState scene = AwardCinema.scene(mob);
        if (scene != null && scene.packet().phase() == 1
                && mob.getId() == scene.packet().receiver()) {
            // The receiver keeps ticking but stays in place.
            mob.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * LOWEST priority makes this run after other listeners, so their changes to the input are
     * overwritten.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void movement(MovementInputUpdateEvent event) {
        if (!AwardCinema.ceremonyLocked()) return;
        Input input = event.getInput();
        input.forwardImpulse = 0.0F;
        input.leftImpulse = 0.0F;
        input.shiftKeyDown = false;
        input.jumping = false;
        input.right = input.left = input.down = input.up = false;
    }

    /**
     * Branch order matters: the lock cancels every trigger, then a pending offer is cancelled by
     * attack or use, and only then does use accept an aimed offer. setSwingHand(false) suppresses
     * the arm swing for the swallowed click. A pick-block trigger while offering matches none of
     * the branches and passes through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        if (AwardCinema.ceremonyLocked()) {
            event.setCanceled(true);
            event.setSwingHand(false);
        } else if (AwardCinema.offering() && (event.isAttack() || event.isUseItem())) {
            AwardCinema.cancelOffer();
            event.setCanceled(true);
            event.setSwingHand(false);
        } else if (event.isUseItem() && AwardCinema.aimedOffer() != null) {
            AwardCinema.acceptAimed();
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /**
     * Only runs with no screen open. When locked, every button event is cancelled, releases
     * included. Otherwise only GLFW_PRESS is examined, mirroring the interaction handler using the
     * bound use and attack mouse buttons.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mouse(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) return;
        if (AwardCinema.ceremonyLocked()) {
            event.setCanceled(true);
            AwardCinema.clearKeys();
        } else if (event.getAction() == GLFW.GLFW_PRESS) {
            boolean use = mc.options.keyUse.matchesMouse(event.getButton());
            boolean attack = mc.options.keyAttack.matchesMouse(event.getButton());
            if (AwardCinema.offering() && (use || attack)) {
                AwardCinema.cancelOffer();
                event.setCanceled(true);
            } else if (use && AwardCinema.aimedOffer() != null) {
                AwardCinema.acceptAimed();
                event.setCanceled(true);
            }
        }
    }

    /**
     * Blocks scrolling, such as hotbar slot changes, while locked.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        if (AwardCinema.ceremonyLocked()) event.setCanceled(true);
    }

    /**
     * Key events are not cancelled. LOWEST priority means AwardCinema.clearKeys runs after the
     * other listeners have seen the key.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void key(InputEvent.Key event) {
        if (AwardCinema.ceremonyLocked()) AwardCinema.clearKeys();
    }

    /**
     * Only container screens are affected. Escape is let through so the screen can still be closed
     * while locked.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void containerKey(ScreenEvent.KeyPressed.Pre event) {
        if (AwardCinema.ceremonyLocked()
                && event.getScreen() instanceof AbstractContainerScreen<?>
                && event.getKeyCode() != GLFW.GLFW_KEY_ESCAPE) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void containerMouse(ScreenEvent.MouseButtonPressed.Pre event) {
        if (AwardCinema.ceremonyLocked()
                && event.getScreen() instanceof AbstractContainerScreen<?>) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void containerScroll(ScreenEvent.MouseScrolled.Pre event) {
        if (AwardCinema.ceremonyLocked()
                && event.getScreen() instanceof AbstractContainerScreen<?>) {
            event.setCanceled(true);
        }
    }

    /**
     * Only the local player's client-side interactions are handled. && binds tighter than ||, so a
     * lock cancels either hand, but only a main-hand interaction tries AwardCinema.accept.
     * Cancelling with SUCCESS marks the interaction as handled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entityInteraction(PlayerInteractEvent.EntityInteract event) {
        if (!event.getLevel().isClientSide() || event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        if (AwardCinema.ceremonyLocked()
                || event.getHand() == InteractionHand.MAIN_HAND && AwardCinema.accept(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Same rule for the interaction that carries a precise hit position, so both entity
     * interaction paths are covered.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preciseInteraction(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!event.getLevel().isClientSide() || event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        if (AwardCinema.ceremonyLocked()
                || event.getHand() == InteractionHand.MAIN_HAND && AwardCinema.accept(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Draws nothing when the GUI is hidden or no offer is aimed at. The prompt sits 18 px below
     * screen centre on a box padded 5 px sideways and 3 px vertically. For example, a 320-wide GUI
     * and a 60-px label give x = 160, and the box spans from 125 to 195.
     */
    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || AwardCinema.aimedOffer() == null) return;
        GuiGraphics g = event.getGuiGraphics();
        int x = g.guiWidth() / 2;
        int y = g.guiHeight() / 2 + 18;
        int width = mc.font.width(ACCEPT);
        g.fill(x - width / 2 - 5, y - 3, x + width / 2 + 5, y + mc.font.lineHeight + 3,
                0xB8201810);
        g.drawCenteredString(mc.font, ACCEPT, x, y, 0xFFFFE6A0);
    }

    /**
     * Registered on the mod bus, so it receives lifecycle and renderer-setup events rather than
     * game events.
     */
    @EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // enqueueWork runs the lambda on the main thread after parallel setup, and that is
            // where the static AwardPayloads callbacks are assigned.
            event.enqueueWork(() -> {
                AwardPayloads.sceneReceiver = AwardCinema::receive;
                AwardPayloads.clientBusy = AwardCinema::busy;
            });
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            // The identity-based set makes a renderer shared by several skins or entity types
            // receive only one layer.
            Set<EntityRenderer<?>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (PlayerSkin.Model skin : event.getSkins()) add(event.getSkin(skin), seen);
            for (EntityType<?> type : event.getEntityTypes()) add(event.getRenderer(type), seen);
        }

        /**
         * Only living renderers take layers. seen.add returns false for a renderer already
         * handled, which skips it. The raw cast is needed because the renderer's generic types are
         * unknown here.
         */
        private static void add(EntityRenderer<?> renderer, Set<EntityRenderer<?>> seen) {
            if (renderer instanceof LivingEntityRenderer<?, ?> living && seen.add(renderer)) {
                ((LivingEntityRenderer) living).addLayer(
                        new AwardCinemaLayer(living));
            }
        }
    }
}
