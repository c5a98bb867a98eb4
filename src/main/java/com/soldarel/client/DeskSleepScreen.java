package com.soldarel.client;

import com.soldarel.network.SoldarelNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shown while the local player sleeps at a school desk, like the vanilla in-bed screen:
 * the leave button or Escape wakes the player up. The dark overlay is drawn by the HUD, so the
 * screen keeps the world visible behind it.
 */
public class DeskSleepScreen extends Screen {
    /**
     * This is static, so every wake request gets a new number across screens. The pre-increment
     * makes the first request 1.
     */
    private static int wakeNonce;
    /**
     * The leave button and Escape (through onClose) both call wakeUp. This flag lets each screen
     * send only one request.
     */
    private boolean wakeRequested;

    public DeskSleepScreen() {
        super(Component.empty());
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("multiplayer.stopSleeping"), button -> wakeUp())
                .bounds(width / 2 - 100, height - 40, 200, 20)
                .build());
    }

    /**
     * Left empty so the world stays visible; the HUD draws the dark overlay instead.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        wakeUp();
    }

    /** The server ended the sleep (or the wake-up went through): leave the screen. */
    public void onPlayerWokeUp() {
        // The screen closes only while it is still shown, so a screen opened since then is left
        // alone.
        if (minecraft != null && minecraft.screen == this) {
            minecraft.setScreen(null);
        }
    }

    private void wakeUp() {
        if (wakeRequested) {
            return;
        }
        wakeRequested = true;
        DeskSleepClientState.requestWakeUp();
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundStopDeskSleepPayload(++wakeNonce));
    }
}
