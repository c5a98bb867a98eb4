/*
 * Registers, on the client mod bus, the outlaw allay's model layer definition and its renderer
 * factory, so the renderer's constructor can later bake that layer.
 */
package com.soldarel.client.outlawallay;

import com.soldarel.content.outlawallay.OutlawAllayContent;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "soldarel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OutlawAllayClientEvents {
    private OutlawAllayClientEvents() {
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(OutlawAllayModel.LAYER_LOCATION, OutlawAllayModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The entity type is cast to the raw type before binding; each renderer instance is then
        // built from the supplied context by the renderer constructor.
        event.registerEntityRenderer((EntityType) OutlawAllayContent.ENTITY.get(), OutlawAllayRenderer::new);
    }
}
