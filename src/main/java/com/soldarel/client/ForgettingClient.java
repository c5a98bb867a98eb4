/*
 * Client side of the forgetting effect. Payload handlers update chat state and replay a
 * totem-style activation. A tick handler eases a shared distortion value from the local player's
 * fade. Render helpers make faded living entities translucent by scaling vertex alpha. A GUI
 * pre-render handler runs a pulsing blur pass and a warp pass on the main render target before the
 * HUD is drawn. The post chains, the window size and the resource manager they were built from are
 * static state, released whenever the effect stops, resources change or rendering throws.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.forgetting.ForgettingContent;
import com.soldarel.content.forgetting.ForgettingManager;
import com.soldarel.content.projector.ProjectionEvents;
import com.soldarel.mixin.ForgettingRenderStateAccessor;
import com.soldarel.mixin.ForgettingRenderTypeAccessor;
import com.soldarel.mixin.ForgettingTextureAccessor;
import com.soldarel.network.ClientPayloadDispatcher;
import com.soldarel.network.ForgettingActivationPayload;
import com.soldarel.network.ForgettingPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class ForgettingClient {
	/**
	 * Built lazily on first use and set back to null by close.
	 */
	private static PostChain blur, warp;
	/**
	 * Written by tick and read by blur; stays between 0 and 1, since the target never exceeds 1.
	 */
	private static float distortion;
	/**
	 * Window size the chains were last resized to; close zeroes it so a rebuilt chain is always
	 * resized on its first frame.
	 */
	private static int width, height;
	/**
	 * Compared by reference, so a new resource manager instance forces the chains to be rebuilt.
	 */
	private static Object resources;
	/**
	 * After a render failure, later frames skip the effect until both amounts fall to zero, so the
	 * error is logged once.
	 */
	private static boolean failed;

	public static void registerPayloads() {
		ClientPayloadDispatcher.register("forgetting_state", ForgettingPayload.class,
			(payload, context) -> ForgettingChat.state(payload.uuid(), payload.fade()));
		ClientPayloadDispatcher.register("forgetting_activation", ForgettingActivationPayload.class,
			(payload, context) -> context.enqueueWork(() -> {
				Minecraft mc = Minecraft.getInstance();
				if (mc.level == null) return;
				Entity entity = mc.level.getEntity(payload.id());
				if (entity == null || !entity.getUUID().equals(payload.uuid())) return;
				mc.particleEngine.createTrackingEmitter(entity, ParticleTypes.TOTEM_OF_UNDYING, 30);
				mc.level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TOTEM_USE,
					entity.getSoundSource(), 1F, 1F, false);
				// Only the local player gets the item-activation animation; other entities just
				// get particles and sound.
				if (entity == mc.player) {
					mc.gameRenderer.displayItemActivation(new ItemStack(ForgettingContent.TOTEM.get()));
				}
			}));
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) {
			distortion = 0F;
			return;
		}
		// Fade is divided by 100 to give a 0 to 1 progress.
		float progress = ForgettingManager.fade(mc.player) / 100F;
		boolean unobserved = mc.player.getPersistentData().getBoolean("soldarel_forgetting_unobserved");
		// An alive, unobserved player aims for 0.45 at fade 0 up to 1.0 at fade 100; fade 50 gives
		// 0.45 + 0.275 = 0.725. Anyone else aims for 0.
		float target = mc.player.isAlive() && unobserved ? 0.45F + 0.55F * progress : 0F;
		// Closes 15% of the gap each tick; starting from 0 with target 0.45, the first tick gives
		// 0.0675.
		distortion += (target - distortion) * 0.15F;
		// Tiny residues snap to 0 so blur's zero check can release the chains.
		if (distortion < 0.001F) distortion = 0F;
	}

	/**
	 * Half-rectified sine with a 6-second period, squared to sharpen the peak. At 1.5 s sin is 1,
	 * giving 1; from 3 s to 6 s the sine is negative, giving 0.
	 */
	public static float blurPulse(float seconds) {
		float wave = Math.max(0F, (float) Math.sin(seconds * Math.PI / 3D));
		return wave * wave;
	}

	public static float alpha(LivingEntity entity) {
		// Realistic projections stay opaque; otherwise fade 25 gives alpha 0.75.
		return ProjectionEvents.isRealistic(entity) ? 1F : 1F - ForgettingManager.fade(entity) / 100F;
	}

	public static MultiBufferSource fading(MultiBufferSource source, LivingEntity entity) {
		float alpha = alpha(entity);
		// A fully opaque entity gets the original source back, with no wrapping.
		if (alpha >= 1F) return source;
		return type -> {
			RenderType output = type;
			// Swap opaque entity render types for a translucent one using the same texture.
			if (type.format() == DefaultVertexFormat.NEW_ENTITY && type instanceof ForgettingRenderTypeAccessor access) {
				Optional<ResourceLocation> texture = ((ForgettingTextureAccessor) ((ForgettingRenderStateAccessor) (Object) access.soldarel$state()).soldarel$texture())
					.soldarel$textureLocation();
				if (texture.isPresent()) output = RenderType.entityTranslucent(texture.get());
			}
			return new FadeVertex(source.getBuffer(output), alpha);
		};
	}

	/**
	 * Passes every call to the delegate and returns itself, so chained vertex calls stay inside
	 * the wrapper. Only setColor changes data: alpha 255 at 0.75 becomes round(191.25) = 191.
	 */
	private record FadeVertex(VertexConsumer delegate, float alpha) implements VertexConsumer {
		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			delegate.addVertex(x, y, z);
			return this;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			delegate.setColor(r, g, b, Math.round(a * alpha));
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			delegate.setUv(u, v);
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			delegate.setUv1(u, v);
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			delegate.setUv2(u, v);
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			delegate.setNormal(x, y, z);
			return this;
		}
	}

	@SubscribeEvent
	public static void blur(RenderGuiEvent.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		// Both effects need a living player in first person with no screen open; otherwise both
		// amounts are 0.
		float amount = mc.player != null && mc.player.isAlive() && mc.options.getCameraType().isFirstPerson() && mc.screen == null
			? ForgettingManager.fade(mc.player) / 100F
			: 0F;
		float warning = mc.player != null && mc.player.isAlive() && mc.options.getCameraType().isFirstPerson() && mc.screen == null
			? distortion
			: 0F;
		// With nothing to draw, the chains are freed and the failure flag cleared, so a later
		// effect tries again.
		if (amount <= 0F && warning <= 0F) {
			close();
			failed = false;
			return;
		}
		if (failed) return;

		try {
			if (resources != mc.getResourceManager()) {
				close();
				resources = mc.getResourceManager();
			}
			// Blur uses the vanilla blur chain; warp is loaded from the mod's namespace.
			if (blur == null) blur = new PostChain(mc.getTextureManager(), mc.getResourceManager(), mc.getMainRenderTarget(),
				ResourceLocation.withDefaultNamespace("shaders/post/blur.json"));
			if (warp == null) warp = new PostChain(mc.getTextureManager(), mc.getResourceManager(), mc.getMainRenderTarget(),
				Soldarel.id("shaders/post/forgetting_warp.json"));
			int w = mc.getWindow().getWidth(), h = mc.getWindow().getHeight();
			if (w != width || h != height) {
				blur.resize(w, h);
				warp.resize(w, h);
				width = w;
				height = h;
			}
			// Pending GUI draws are flushed before the post passes run on the main target.
			event.getGuiGraphics().flush();
			// Day-time ticks modulo 24000 plus the partial tick, divided by 20, give 0 to 1200
			// seconds, wrapping each game day.
			float seconds = (mc.level.getGameTime() % 24000L + mc.getTimer().getGameTimeDeltaPartialTick(false)) / 20F;
			float pulse = blurPulse(seconds);
			// Radius peaks at 4.2 × amount; amount 0.5 at pulse 1 gives 2.1.
			blur.setUniform("Radius", amount * 4.2F * pulse);
			// The blur pass is skipped while the pulse is near zero, though the radius uniform is
			// still set.
			if (amount > 0F && pulse > 0.001F) blur.process(0F);
			if (warning > 0F) {
				warp.setUniform("Strength", warning);
				warp.setUniform("Phase", seconds);
				warp.process(0F);
			}
		} catch (Exception e) {
			close();
			failed = true;
			LoggerFactory.getLogger("Soldarel/Forgetting").error("Could not render forgetting blur", e);
		} finally {
			// Runs on success and failure alike. It rebinds the main target and restores default
			// blending after the post passes.
			mc.getMainRenderTarget().bindWrite(true);
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
		}
	}

	/**
	 * Frees both chains and zeroes the stored size, so the next use rebuilds and resizes them.
	 */
	private static void close() {
		if (blur != null) {
			blur.close();
			blur = null;
		}
		if (warp != null) {
			warp.close();
			warp = null;
		}
		width = height = 0;
	}
}
