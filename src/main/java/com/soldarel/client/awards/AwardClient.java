/*
 * Registers the award feature's client side. On the mod bus it registers the menu screen, the
 * display entity renderer, a lazily built item renderer shared by the certificate and blank items,
 * and a reload listener that clears cached drawings. Client setup installs
 * AwardPayloads.viewReceiver, which copies each incoming stack and opens the viewing screen on the
 * client thread. A nested subscriber on the game bus adds a reading hint to certificate tooltips
 * and clears the drawing cache on logout.
 */
package com.soldarel.client.awards;

import com.soldarel.content.awards.AwardContent;
import com.soldarel.network.AwardPayloads;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AwardClient {
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(AwardContent.MENU.get(),
                AwardScreen::new);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(AwardContent.DISPLAY.get(), AwardDisplayRenderer::new);
    }

    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            // A single renderer is built on first request and then reused for both registered
            // items.
            private AwardItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new AwardItemRenderer();
                }
                return renderer;
            }
        }, AwardContent.CERTIFICATE.get(), AwardContent.BLANK.get());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The receiver is assigned inside enqueueWork, so it is installed from the setup work
        // queue rather than the parallel setup thread.
        event.enqueueWork(() -> AwardPayloads.viewReceiver = stack -> {
            // Do not hand a mutable live network stack directly to Screen state.
            ItemStack copy = stack.copy();
            Minecraft minecraft = Minecraft.getInstance();
            // The screen change is deferred to the client thread. The player, empty-stack and busy
            // checks run there, so they see the state at the moment the screen would open.
            minecraft.execute(() -> {
                if (minecraft.player != null && !copy.isEmpty()
                        && !AwardPayloads.clientBusy.getAsBoolean()) {
                    minecraft.setScreen(new AwardViewScreen(copy));
                }
            });
        });
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Drop cached certificate drawings whenever resources reload.
        event.registerReloadListener((ResourceManagerReloadListener) resources ->
                AwardDrawing.clearCache());
    }

    /**
     * With no bus argument, this class subscribes on the game event bus, where tooltip and logout
     * events are posted.
     */
    @EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
    public static final class Tooltips {
        @SubscribeEvent
        public static void tooltip(ItemTooltipEvent event) {
            if (event.getItemStack().is(AwardContent.CERTIFICATE.get())) {
                // The hint is appended after the existing tooltip lines and styled grey.
                event.getToolTip().add(AwardText.text("read_hint", "右键阅读完整奖状")
                        .copy().withStyle(ChatFormatting.GRAY));
            }
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clearing the cache on logout means drawings from one connection are never reused on
            // the next.
            AwardDrawing.clearCache();
        }
    }

    private AwardClient() {
    }
}
