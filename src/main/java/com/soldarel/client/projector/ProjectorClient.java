/*
 * Registers the client-side parts of the projector feature on the mod event bus. During client
 * setup it installs client callbacks into static hooks on ProjectionPayloads and RuneData, which
 * lets shared content code reach client state and the client clock. It also registers the block
 * entity and entity renderers, the rune tooltip factory, the projection shaders, and a resource
 * reload listener.
 */
package com.soldarel.client.projector;

import com.soldarel.content.projector.ProjectionPayloads;
import com.soldarel.content.projector.ProjectorContent;
import com.soldarel.content.projector.RuneData;
import com.soldarel.content.projector.RunePreview;
import com.soldarel.content.projector.illager.ProjectionistContent;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD)
public final class ProjectorClient {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs these assignments on the main thread after parallel setup, so the
        // static hooks are not written from a setup worker thread.
        event.enqueueWork(() -> {
            ProjectionPayloads.clientProjection = ProjectionClientState::isProjection;
            ProjectionPayloads.clientFlags = ProjectionClientState::flags;
            ProjectionPayloads.stateReceiver = ProjectionClientState::accept;
            ProjectionPayloads.captureReceiver = ProjectionClientState::capture;
            // Yields -1 whenever no client level is loaded, otherwise the level's game time.
            RuneData.clientTime = () -> Minecraft.getInstance().level == null ? -1L
                    : Minecraft.getInstance().level.getGameTime();
        });
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ProjectorContent.ENTITY.get(),
                ProjectorBlockRenderer::new);
        event.registerEntityRenderer(ProjectionistContent.ENTITY.get(), ProjectionistRenderer::new);
    }

    @SubscribeEvent
    public static void tooltips(RegisterClientTooltipComponentFactoriesEvent event) {
        event.register(RunePreview.class, RuneTooltip::new);
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        ProjectionRenderTypes.register(event);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Each client resource reload drops the cached preview entities, so tooltips rebuild them
        // against the reloaded resources.
        event.registerReloadListener((ResourceManagerReloadListener) resources ->
                PreviewEntities.clear());
    }

    private ProjectorClient() {
    }
}
