/*
 * A viewer that draws one certificate stack centred in the window. The stack is scaled to fit with
 * a 20-pixel margin on each side, and the scale is capped at 3x. Any click closes the viewer, and
 * the game keeps running underneath.
 */
package com.soldarel.client.awards;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Shows a certificate full size, as large as the window allows; any click or Escape closes it. */
public final class AwardViewScreen extends Screen {
    private final ItemStack certificate;

    public AwardViewScreen(ItemStack certificate) {
        super(AwardText.text("heading", "奖状"));
        this.certificate = certificate;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Picks the largest scale that fits both the width and the height of the window less 40
        // pixels, never above 3.
        float scale = Math.min(3.0F, Math.min((width - 40) / (float) AwardDrawing.WIDTH,
                (height - 40) / (float) AwardDrawing.HEIGHT));
        graphics.pose().pushPose();
        // Offsets by half of the leftover space so the scaled sheet is centred.
        graphics.pose().translate((width - AwardDrawing.WIDTH * scale) / 2.0F,
                (height - AwardDrawing.HEIGHT * scale) / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        AwardDrawing.drawGui(graphics, certificate, true);
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any mouse button closes the screen and consumes the click.
        onClose();
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so single-player time keeps running while it is open.
        return false;
    }
}
