package com.soldarel.client.pencil;

import com.soldarel.network.ClientPayloadDispatcher;
import com.soldarel.network.SignDrawingPayloads;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Implemented by screens that can switch into sign drawing.
 * Lets server→client messages trigger the draw-in-editor flow.
 */
public interface SignDrawingEditor {

    /**
     * Called when the server sends {@link SignDrawingPayloads.Open} while this screen is open.
     */
    void soldarel$startDrawing(SignDrawingPayloads.Open payload);

    /** Registers the {@code sign_pencil_open} client payload handler. */
    @EventBusSubscriber(modid = "soldarel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    final class Registration {

        private Registration() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // Registered at client setup so the handler exists before any server message can
            // arrive.
            ClientPayloadDispatcher.register("sign_pencil_open", SignDrawingPayloads.Open.class, (msg, ctx) -> {
                // The payload is dropped if the current screen cannot draw, such as when it closed
                // before the message arrived.
                if (Minecraft.getInstance().screen instanceof SignDrawingEditor editor) {
                    editor.soldarel$startDrawing(msg);
                }
            });
        }
    }
}
