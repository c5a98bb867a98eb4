/*
 * Connects the lasso state to client input, HUD and rendering events. Each tick it advances the
 * bindings, camera and animation, then, while the local player is bound, suppresses attack, use,
 * jump, sprint and all movement input. A fresh sneak press while bound, or an attack press while
 * tethered, sends an escape input to the server. The server's click count comes back through the
 * escapeReceiver hook set in Registration and is shown in the HUD text. Entity leaves are
 * forwarded per entity, while logout and player clone reset all static state. Registration also
 * installs the payload hooks, the projectile renderer and a binding layer on living renderers.
 */
package com.soldarel.client.lasso;

import com.soldarel.content.lasso.LassoContent;
import com.soldarel.content.lasso.LassoPayloads;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.chat.Component;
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
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(
		modid = "soldarel",
		value = Dist.CLIENT
)
public final class LassoClientEvents {
	private static boolean sneakWasDown;
	private static int escapeClicks;

	private LassoClientEvents() {
	}

	@SubscribeEvent(
			priority = EventPriority.HIGHEST
	)
	public static void tick(ClientTickEvent.Pre event) {
		LassoClientBindings.tick();
		LassoCamera.tick();
		LassoClientAnimation.tick();
		var minecraft = Minecraft.getInstance();
		// Sneak counts only with no screen open.
		var sneakDown = minecraft.player != null && minecraft.screen == null && minecraft.options.keyShift.isDown();
		// Edge detection: EscapeInput(true) is sent only on the tick sneak goes from up to down,
		// so holding sneak sends one packet.
		if (LassoClientBindings.isBound(minecraft.player) && sneakDown && !sneakWasDown) {
			PacketDistributor.sendToServer(new LassoPayloads.EscapeInput(true));
		}
		sneakWasDown = sneakDown;
		// The HUD counter resets only on full release, so it carries over when the phase moves
		// between tethered and bound.
		if (LassoClientBindings.phase(minecraft.player) == LassoClientBindings.RELEASED) {
			escapeClicks = 0;
		}
		if (!LassoClientBindings.isBound(minecraft.player)) {
			return;
		}
		// Clearing both the held state and the queued clicks keeps an earlier press from acting
		// later. stopDestroyBlock ends any block breaking already in progress.
		minecraft.options.keyAttack.setDown(false);
		minecraft.options.keyUse.setDown(false);
		minecraft.options.keyJump.setDown(false);
		minecraft.options.keySprint.setDown(false);
		while (minecraft.options.keyAttack.consumeClick()) {
		}
		while (minecraft.options.keyUse.consumeClick()) {
		}
		if (minecraft.gameMode != null) {
			minecraft.gameMode.stopDestroyBlock();
		}
	}

	@SubscribeEvent(
			priority = EventPriority.LOWEST
	)
	public static void movement(MovementInputUpdateEvent event) {
		if (!LassoClientBindings.isBound(event.getEntity())) {
			return;
		}
		var input = event.getInput();
		input.leftImpulse = 0.0F;
		input.forwardImpulse = 0.0F;
		input.shiftKeyDown = false;
		input.jumping = false;
		input.right = false;
		input.left = false;
		input.down = false;
		input.up = false;
	}

	@SubscribeEvent(
			priority = EventPriority.HIGHEST
	)
	public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
		var player = Minecraft.getInstance().player;
		// Every interaction is cancelled while bound; while tethered only attacks are cancelled,
		// so use still works.
		if (!LassoClientBindings.isBound(player) && (!event.isAttack() || LassoClientBindings.phase(player) != LassoClientBindings.TETHERED)) {
			return;
		}
		event.setCanceled(true);
		event.setSwingHand(false);
	}

	@SubscribeEvent
	public static void struggleMouse(InputEvent.MouseButton.Pre event) {
		var minecraft = Minecraft.getInstance();
		if (minecraft.screen == null && LassoClientBindings.phase(minecraft.player) == LassoClientBindings.TETHERED
				&& event.getAction() == GLFW.GLFW_PRESS
				&& minecraft.options.keyAttack.matchesMouse(event.getButton())) {
			PacketDistributor.sendToServer(new LassoPayloads.EscapeInput(false));
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void struggleKey(InputEvent.Key event) {
		var minecraft = Minecraft.getInstance();
		if (minecraft.screen == null && LassoClientBindings.phase(minecraft.player) == LassoClientBindings.TETHERED
				&& event.getAction() == GLFW.GLFW_PRESS
				&& minecraft.options.keyAttack.matches(event.getKey(), event.getScanCode())) {
			PacketDistributor.sendToServer(new LassoPayloads.EscapeInput(false));
		}
	}

	@SubscribeEvent
	public static void hand(RenderHandEvent event) {
		LassoFirstPerson.render(event);
	}

	@SubscribeEvent
	public static void hud(RenderGuiEvent.Post event) {
		var minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.screen != null || minecraft.options.hideGui) {
			return;
		}
		// Checked in order: bound, tethered, then untie or reel. The 12 is the same maximum used
		// to clamp escapeClicks.
		Component message = null;
		if (LassoClientBindings.isBound(minecraft.player)) {
			message = Component.translatable(
					"gui.soldarel.lasso.bound_escape",
					minecraft.options.keyShift.getTranslatedKeyMessage(),
					escapeClicks,
					12);
		} else if (LassoClientBindings.phase(minecraft.player) == LassoClientBindings.TETHERED) {
			message = Component.translatable(
					"gui.soldarel.lasso.tether_escape",
					minecraft.options.keyAttack.getTranslatedKeyMessage(),
					escapeClicks,
					12);
		} else if (LassoClientAnimation.action(minecraft.player) == LassoClientAnimation.Action.UNTIE) {
			message = Component.translatable(
					"gui.soldarel.lasso.untying",
					Math.round(LassoClientAnimation.untieProgress(0.0F) * 100.0F));
		} else if (LassoClientAnimation.action(minecraft.player) == LassoClientAnimation.Action.REEL) {
			message = Component.translatable("gui.soldarel.lasso.reeling");
		}
		if (message == null) {
			return;
		}
		var width = event.getGuiGraphics().guiWidth();
		var y = event.getGuiGraphics().guiHeight() / 2 + 26;
		// Wraps to the screen width minus 24, never narrower than 80. Each line is centred,
		// starting 26 pixels below mid-screen, with lines one pixel apart.
		for (var line : minecraft.font.split(message, Math.max(80, width - 24))) {
			event.getGuiGraphics().drawString(
					minecraft.font,
					line,
					(width - minecraft.font.width(line)) / 2,
					y,
					0xF2DFC2);
			y += minecraft.font.lineHeight + 1;
		}
	}

	@SubscribeEvent
	public static void removed(EntityLeaveLevelEvent event) {
		// Server-side leaves are ignored, since the bindings map holds client entity ids.
		if (!event.getLevel().isClientSide()) {
			return;
		}
		LassoClientBindings.removed(event.getEntity());
		LassoClientAnimation.removed(event.getEntity());
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	@SubscribeEvent
	public static void clonePlayer(ClientPlayerNetworkEvent.Clone event) {
		clear();
	}

	/**
	 * Shared by logout and clone; the camera is restored before the binding state is dropped.
	 */
	private static void clear() {
		LassoCamera.restore();
		sneakWasDown = false;
		escapeClicks = 0;
		LassoClientBindings.clear();
		LassoClientAnimation.clear();
		LassoHumanoidPoses.clear();
	}

	@EventBusSubscriber(
			modid = "soldarel",
			value = Dist.CLIENT,
			bus = EventBusSubscriber.Bus.MOD
	)
	public static final class Registration {
		private Registration() {
		}

		@SubscribeEvent
		public static void setup(FMLClientSetupEvent event) {
			// enqueueWork runs the hook assignments on the main thread rather than during parallel
			// setup.
			event.enqueueWork(() -> {
				LassoPayloads.receiver = (state) -> LassoClientBindings.accept(
						state.entityId(),
						state.phase(),
						state.color(),
						state.controllerId());
				LassoPayloads.clientPhase = LassoClientBindings::phase;
				LassoPayloads.untieReceiver = LassoClientAnimation::acceptUntie;
				// Clamping keeps the server's count within 0..12, so 15 shows as 12.
				LassoPayloads.escapeReceiver = (clicks) ->
						escapeClicks = Math.clamp(clicks.clicks(), 0, 12);
			});
		}

		@SubscribeEvent
		public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
			event.registerEntityRenderer(LassoContent.PROJECTILE.get(), LassoProjectileRenderer::new);
		}

		@SubscribeEvent
		public static void layers(EntityRenderersEvent.AddLayers event) {
			// An identity set means a renderer shared by several skins or entity types gets only
			// one binding layer.
			var seen = Collections.<EntityRenderer<?>>newSetFromMap(new IdentityHashMap<>());
			for (var skin : event.getSkins()) {
				add(event.getSkin(skin), seen);
			}
			for (var type : event.getEntityTypes()) {
				add(event.getRenderer(type), seen);
			}
		}

		@SuppressWarnings({"rawtypes", "unchecked"})
		private static void add(EntityRenderer<?> renderer, Set<EntityRenderer<?>> seen) {
			// Non-living renderers are skipped, and a false seen.add means this instance already
			// has the layer.
			if (renderer instanceof LivingEntityRenderer livingRenderer && seen.add(renderer)) {
				livingRenderer.addLayer(new LassoBindingLayer(livingRenderer));
			}
		}
	}
}
