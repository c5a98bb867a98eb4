package com.soldarel.client.pencil;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Hides the system arrow while a surface draws its own cursor, and shows it again once the screen
 * stops drawing it, closes, or the window is no longer the active game input.
 */
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class DrawingPointer {

    /**
     * Handle of the window whose cursor this class hid, or 0 while it has hidden nothing;
     * restoreArrow touches only this window.
     */
    private static long hiddenWindow;

    /**
     * Set by replaceArrow during a screen render and cleared after each one, so it means "drawn
     * this frame".
     */
    private static boolean drawn;

    static void replaceArrow(Minecraft minecraft) {
        drawn = true;
        long window = minecraft.getWindow().getWindow();
        // Hides only a cursor in normal mode that is not already hidden here, so a captured
        // gameplay cursor is never changed.
        if (hiddenWindow == 0L && GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR)
                == GLFW.GLFW_CURSOR_NORMAL) {
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
            hiddenWindow = window;
        }
    }

    /** Restores the arrow when the frame just rendered did not draw the pointer. */
    @SubscribeEvent
    public static void afterScreen(ScreenEvent.Render.Post event) {
        if (!drawn) restoreArrow();
        drawn = false;
    }

    @SubscribeEvent
    public static void closing(ScreenEvent.Closing event) {
        restoreArrow();
        drawn = false;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (hiddenWindow == 0L) return;
        Minecraft client = Minecraft.getInstance();
        // Focus loss, a loading overlay or no screen at all means no surface is drawing the
        // pointer any more.
        if (!client.isWindowActive() || client.getOverlay() != null || client.screen == null) {
            restoreArrow();
        }
    }

    private static void restoreArrow() {
        if (hiddenWindow == 0L) return;
        // Put back only if still hidden, so a mode set elsewhere in the meantime is left as it is;
        // the handle is dropped either way.
        if (GLFW.glfwGetInputMode(hiddenWindow, GLFW.GLFW_CURSOR)
                == GLFW.GLFW_CURSOR_HIDDEN) {
            GLFW.glfwSetInputMode(hiddenWindow, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        }
        hiddenWindow = 0L;
    }

    private DrawingPointer() {}
}
