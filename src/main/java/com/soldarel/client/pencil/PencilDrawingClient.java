/*
 * Handles the server's request to open a drawing surface and paints drawings onto a book page. On
 * client setup a handler is registered for the open payload: a book surface opens the book edit
 * screen on the off-hand writable book and passes the request to it through BookEditor, while any
 * other surface opens a PencilSurfaceScreen. If the off hand holds no writable book, a Finish with
 * the request's token and false goes back instead. paintPage is called with the screen's GUI width
 * and draws only non-empty drawings.
 */
package com.soldarel.client.pencil;

import com.soldarel.content.pencil.DrawingSurface;
import com.soldarel.content.pencil.PencilArt;
import com.soldarel.content.pencil.SignDrawing;
import com.soldarel.network.ClientPayloadDispatcher;
import com.soldarel.network.PencilDrawingPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Opens the requested drawing surface, and paints a drawing on the book screen's page.
 */
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PencilDrawingClient {

    /** Implemented on the book edit screen to open drawing mode on it. */
    public interface BookEditor {
        void soldarel$openBookDrawing(PencilDrawingPayloads.Open open);
    }

    /** Access to the drawing held by a book screen. */
    public interface BookInk {
        /**
         * Returns the drawing currently held by the book screen; the overload below replaces it.
         */
        PencilArt soldarel$art();
        void soldarel$art(PencilArt art);
    }

    private PencilDrawingClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        ClientPayloadDispatcher.register("pencil_surface_open", PencilDrawingPayloads.Open.class,
                (open, ctx) -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    // Without a player or level the request is dropped, and no Finish is sent
                    // back.
                    if (minecraft.player == null || minecraft.level == null) return;
                    if (open.surface() == DrawingSurface.BOOK) {
                        ItemStack book = minecraft.player.getOffhandItem();
                        // No writable book in the off hand: report the session as not completed.
                        if (!book.is(Items.WRITABLE_BOOK)) {
                            PacketDistributor.sendToServer(new PencilDrawingPayloads.Finish(
                                    open.token(), false));
                            return;
                        }
                        BookEditScreen screen = new BookEditScreen(minecraft.player, book,
                                InteractionHand.OFF_HAND);
                        // The screen is set first, which runs its init, and only then switched
                        // into drawing mode; the cast below requires the book edit screen to
                        // implement BookEditor.
                        minecraft.setScreen(screen);
                        ((BookEditor) screen).soldarel$openBookDrawing(open);
                        return;
                    }
                    minecraft.setScreen(new PencilSurfaceScreen(open));
                });
    }

    /** Paints the drawing onto the book screen's page. */
    public static void paintPage(GuiGraphics graphics, int guiWidth, SignDrawing drawing) {
        if (drawing.isEmpty()) return;
        graphics.pose().pushPose();
        // The x offset uses integer division before the float translate, so guiWidth 400 and 401
        // both give 104 + 93 = 197; z 1 lifts the drawing above the page.
        graphics.pose().translate((guiWidth - 192) / 2 + 36 + 57, 96f, 1f);
        SignDrawingCanvas.paint(graphics, drawing, 114, 128);
        graphics.pose().popPose();
    }
}
