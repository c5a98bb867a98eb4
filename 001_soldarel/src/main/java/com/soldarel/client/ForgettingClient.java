/*
 * Drives the client side of the forgetting effect: it registers handlers for two payloads, eases a
 * screen distortion strength each tick, and fades entity geometry while it renders. It also runs a
 * blur pass and a warp pass over the main render target just before the GUI draws. The state
 * payload is only forwarded to ForgettingChat. The activation payload plays a totem burst on the
 * entity it names. The post chains, the window size last applied to them and the resource manager
 * they were built from are static state that blur() creates and close() releases.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.forgetting.ForgettingContent;
import com.soldarel.content.forgetting.ForgettingManager;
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
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class ForgettingClient {
    /**
     * Both chains are built lazily in blur() and set back to null by close(), so null means "build
     * on the next frame".
     */
    private static PostChain blur, warp;
    /**
     * Eased warp strength: tick() writes it and blur() reads it.
     */
    private static float distortion;
    /**
     * Window size last applied to the chains; close() zeroes it so freshly built chains are always
     * resized once.
     */
    private static int width, height;
    /**
     * Resource manager the chains were built from; when the client's manager changes, the chains
     * are rebuilt.
     */
    private static Object resources;
    /**
     * Set after a render exception so later frames skip the passes; cleared only when both effect
     * amounts drop to zero.
     */
    private static boolean failed;

    public static void registerPayloads() {
        ClientPayloadDispatcher.register("forgetting_state", ForgettingPayload.class, (payload, context) ->
                ForgettingChat.state(payload.uuid(), payload.fade()));
        // The work is queued onto the client thread, and it does nothing when there is no level or
        // when the entity id now belongs to an entity with a different UUID.
        ClientPayloadDispatcher.register("forgetting_activation", ForgettingActivationPayload.class, (payload, context) ->
                context.enqueueWork(() -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    if (minecraft.level == null) return;
                    Entity entity = minecraft.level.getEntity(payload.id());
                    if (entity == null || !entity.getUUID().equals(payload.uuid())) return;
                    minecraft.particleEngine.createTrackingEmitter(entity, ParticleTypes.TOTEM_OF_UNDYING, 30);
                    minecraft.level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TOTEM_USE,
                            entity.getSoundSource(), 1F, 1F, false);
                    // Only the local player gets the held-item activation animation; other
                    // entities get just particles and sound.
                    if (entity == minecraft.player)
                        minecraft.gameRenderer.displayItemActivation(new ItemStack((ItemLike) ForgettingContent.TOTEM.get()));
                }));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) { distortion = 0f; return; }
        // Fade is divided by 100, so a fade of 100 gives progress 1.
        float progress = ForgettingManager.fade(minecraft.player) / 100f;
        boolean unobserved = minecraft.player.getPersistentData().getBoolean("soldarel_forgetting_unobserved");
        // The target is zero unless the player is alive and flagged unobserved; otherwise it runs
        // from 0.45 up to 1, e.g. progress 0.5 gives 0.45 + 0.275 = 0.725.
        float target = minecraft.player.isAlive() && unobserved ? 0.45f + 0.55f * progress : 0f;
        // Ease towards the target strength
        distortion += (target - distortion) * 0.15f;
        // Snapping to zero ends the decay, so the warp pass, which runs only while the value is
        // above zero, actually stops.
        if (distortion < 0.001f) distortion = 0f;
    }

    /**
     * sin(t·π/3) has a 6 second period; negative halves clamp to 0, so the pulse is off for 3
     * seconds, then rises and falls. At t = 1.5 it reaches sin(π/2)² = 1.
     */
    public static float blurPulse(float seconds) {
        float wave = Math.max(0f, (float) Math.sin(seconds * Math.PI / 3));
        return wave * wave;
    }

    /**
     * Fade 0 gives 1, fully opaque; fade 100 gives 0.
     */
    public static float alpha(LivingEntity entity) {
        return 1f - ForgettingManager.fade(entity) / 100f;
    }

    // Wraps the buffer source so entity geometry is drawn translucent with scaled vertex alpha
    public static MultiBufferSource fading(MultiBufferSource source, LivingEntity entity) {
        float alpha = alpha(entity);
        // A fully opaque entity gets the original source back, so no wrapper is created.
        return alpha >= 1f ? source : type -> {
            RenderType output = type;
            // Only entity-format types exposing their render state through the accessors are
            // switched to entityTranslucent with the same texture so reduced alpha blends; other
            // types keep their type but still get scaled alpha.
            if (type.format() == DefaultVertexFormat.NEW_ENTITY && type instanceof ForgettingRenderTypeAccessor access) {
                Optional<ResourceLocation> texture = ((ForgettingTextureAccessor) ((ForgettingRenderStateAccessor) (Object)
                        access.soldarel$state()).soldarel$texture()).soldarel$textureLocation();
                if (texture.isPresent()) output = RenderType.entityTranslucent(texture.get());
            }
            return new FadeVertex(source.getBuffer(output), alpha);
        };
    }

    /**
     * Each call is forwarded and returns the wrapper so chained calls stay wrapped; only setColor
     * changes data, e.g. a = 255 at alpha 0.5 becomes round(127.5) = 128.
     */
    private record FadeVertex(VertexConsumer delegate, float alpha) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { delegate.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { delegate.setColor(r, g, b, Math.round(a * alpha)); return this; }
        @Override public VertexConsumer setUv(float u, float v) { delegate.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { delegate.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { delegate.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { delegate.setNormal(x, y, z); return this; }
    }

    @SubscribeEvent
    public static void blur(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Both amounts are zero without a live player, outside first person, or while a screen is
        // open.
        float amount = minecraft.player == null || !minecraft.player.isAlive() || !minecraft.options.getCameraType().isFirstPerson()
                || minecraft.screen != null ? 0f : ForgettingManager.fade(minecraft.player) / 100f;
        float warning = minecraft.player == null || !minecraft.player.isAlive() || !minecraft.options.getCameraType().isFirstPerson()
                || minecraft.screen != null ? 0f : distortion;
        // No effect this frame releases the chains and clears failed, so a later frame may try
        // again.
        if (amount <= 0f && warning <= 0f) { close(); failed = false; return; }
        if (failed) return;
        try {
            // Rebuild the post chains after a resource reload
            if (resources != minecraft.getResourceManager()) { close(); resources = minecraft.getResourceManager(); }
            if (blur == null) blur = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(),
                    minecraft.getMainRenderTarget(), ResourceLocation.withDefaultNamespace("shaders/post/blur.json"));
            if (warp == null) warp = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(),
                    minecraft.getMainRenderTarget(), Soldarel.id("shaders/post/forgetting_warp.json"));
            int w = minecraft.getWindow().getWidth(), h = minecraft.getWindow().getHeight();
            // Chains are resized only when the window size changes.
            if (w != width || h != height) { blur.resize(w, h); warp.resize(w, h); width = w; height = h; }
            // Batched GUI drawing is flushed first so the post passes see it in the render target.
            event.getGuiGraphics().flush();
            // Game time wraps every 24000 ticks; adding the partial tick and dividing by 20 gives
            // seconds below 1200.
            float seconds = ((minecraft.level.getGameTime() % 24000) + minecraft.getTimer().getGameTimeDeltaPartialTick(false)) / 20f;
            float pulse = blurPulse(seconds);
            // At full fade and pulse the radius reaches 4.2.
            blur.setUniform("Radius", amount * 4.2f * pulse);
            // The blur pass is skipped when the pulse is near zero.
            if (amount > 0f && pulse > 0.001f) blur.process(0);
            if (warning > 0f) {
                warp.setUniform("Strength", warning);
                warp.setUniform("Phase", seconds);
                warp.process(0);
            }
        } catch (Exception exception) {
            // On failure the chains are released and failed is set, so following frames return
            // early.
            close(); failed = true;
            LoggerFactory.getLogger("Soldarel/Forgetting").error("Could not render forgetting blur", exception);
        } finally {
            // Runs whether or not the passes ran, restoring the main target binding and default
            // blending for the GUI drawn after this event.
            minecraft.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * Frees both chains and zeroes the stored size so the next build resizes.
     */
    private static void close() {
        if (blur != null) { blur.close(); blur = null; }
        if (warp != null) { warp.close(); warp = null; }
        width = height = 0;
    }
}
