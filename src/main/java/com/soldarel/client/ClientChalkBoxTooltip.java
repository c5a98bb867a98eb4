/*
 * Fixed-size tooltip image for a chalk box: a slot with the current chalk colour, or a red
 * question mark when empty, beside a bar and text for the remaining amount.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.ChalkBoxItem;
import com.soldarel.content.ChalkBoxTooltipComponent;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.resources.ResourceLocation;

public final class ClientChalkBoxTooltip implements ClientTooltipComponent {
    private static final ResourceLocation CHALK_TEXTURE = Soldarel.id("textures/item/white_chalk.png");
    private final ChalkBoxTooltipComponent data;

    public ClientChalkBoxTooltip(ChalkBoxTooltipComponent data) {
        this.data = data;
    }

    @Override
    public int getHeight() {
        return 20;
    }

    @Override
    public int getWidth(Font font) {
        return 74;
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
        // An 18-pixel slot drawn as a light one-pixel border around a dark interior.
        graphics.fill(x, y, x + 18, y + 18, 0xFF8B8B8B);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFF373737);
        if (data.remaining() > 0) {
            int color = ChalkBoxItem.colorFromDisplayStack(data.dye());
            int rgb = ChalkBoxItem.colorRgb(color);
            // The white chalk texture is tinted with the dye's RGB, then the tint is reset.
            graphics.setColor(((rgb >> 16) & 255) / 255.0F, ((rgb >> 8) & 255) / 255.0F, (rgb & 255) / 255.0F, 1.0F);
            graphics.blit(CHALK_TEXTURE, x + 2, y + 2, 0.0F, 0.0F, 14, 14, 16, 16);
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        } else {
            graphics.drawCenteredString(font, "?", x + 9, y + 5, 0xFFFF5555);
        }

        int barX = x + 23;
        int barY = y + 8;
        int barWidth = 45;
        // Progress in pixels: 32 of 64 remaining gives round(22.5) = 23.
        int progress = Math.round(barWidth * data.remaining() / (float) data.maximum());
        graphics.fill(barX, barY, barX + barWidth, barY + 4, 0xFF202020);
        // The fill sits inside a one-pixel border and is two pixels shorter than progress, so a
        // full box fills 43 of 45 pixels; green while chalk remains, red when empty.
        graphics.fill(barX + 1, barY + 1, barX + 1 + Math.max(0, progress - 2), barY + 3, data.remaining() > 0 ? 0xFF6FB14A : 0xFF8A2020);
        // Drawn with a shadow just above the bar, at y - 1.
        graphics.drawString(font, data.remaining() > 0 ? data.remaining() + "/" + data.maximum() : "EMPTY", barX, y - 1, 0xFFFFFFFF, true);
    }
}
