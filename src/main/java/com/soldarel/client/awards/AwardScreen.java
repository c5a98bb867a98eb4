/*
 * Container screen for the award menu. It paints its own frame, lower panel and slot wells, a
 * button that opens the advancement picker, and the title of the picked advancement. A pick flows
 * back through choose(), which records the advancement for the label and sends a Select payload
 * carrying the container id and the advancement id to the server. The chosen advancement lives
 * only in this screen instance.
 */
package com.soldarel.client.awards;

import com.soldarel.content.awards.AwardMenu;
import com.soldarel.network.AwardPayloads;

import javax.annotation.Nullable;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The award table: a blank goes in the left slot, the button opens the advancement tree
 * ({@link AwardAdvancementScreen}), and the certificate for the chosen advancement appears in the right slot.
 */
public final class AwardScreen extends AbstractContainerScreen<AwardMenu> {
    /**
     * Opaque ARGB colours (alpha FF) for the lower panel, its border and the slot rims.
     */
    private static final int PANEL = 0xFFE9DCC0;
    private static final int EDGE = 0xFF8A6B42;
    private static final int SLOT = 0xFF8B8B8B;

    /**
     * The advancement last picked here. It stays null until choose runs, and only its title is
     * drawn from it.
     */
    @Nullable
    private AdvancementHolder chosen;

    public AwardScreen(AwardMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        // 194 pixels tall: a 96-pixel award frame above the 98-pixel panel that renderBg draws.
        imageHeight = 194;
        titleLabelX = 14;
        titleLabelY = 14;
        // Puts the inventory label at y 100, just inside the lower panel, which starts at y 96.
        inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        // The picker receives this screen as its parent, which is how it reaches choose.
        addRenderableWidget(Button.builder(AwardText.text("choose", "选择进度"), button -> {
                    // Without a player there is no connection to read advancements from, so the
                    // click does nothing.
                    if (minecraft.player != null) {
                        minecraft.setScreen(new AwardAdvancementScreen(this, minecraft.player.connection.getAdvancements()));
                    }
                })
                .bounds(leftPos + 52, topPos + 34, 72, 20)
                .build());
    }

    /** Called by the advancement tree with a completed advancement: the server makes its certificate. */
    public void choose(AdvancementHolder advancement) {
        // The advancement is stored before the payload is sent, so its title shows right away
        // without waiting for the server.
        chosen = advancement;
        PacketDistributor.sendToServer(new AwardPayloads.Select(menu.containerId, advancement.id()));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after everything else so they stay on top.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        if (chosen != null) {
            chosen.value().display().ifPresent(display -> {
                // The title is trimmed to the width minus 8 pixels on each side, then centred at y
                // 62. For example, a 100-pixel title is drawn at x = (176-100)/2 = 38.
                String name = font.plainSubstrByWidth(display.getTitle().getString(), imageWidth - 16);
                graphics.drawString(font, name, (imageWidth - font.width(name)) / 2, 62, AwardDrawing.INK, false);
            });
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The upper 96 pixels are the award frame. Below it, a 1-pixel EDGE border surrounds the
        // PANEL fill.
        AwardDrawing.drawFrame(graphics, leftPos, topPos, imageWidth, 96);
        graphics.fill(leftPos, topPos + 96, leftPos + imageWidth, topPos + imageHeight, EDGE);
        graphics.fill(leftPos + 1, topPos + 97, leftPos + imageWidth - 1, topPos + imageHeight - 1, PANEL);
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            // Each slot gets an 18x18 grey rim and a dark 16x16 well that lines up with the item
            // area at slot.x, slot.y.
            graphics.fill(x - 1, y - 1, x + 17, y + 17, SLOT);
            graphics.fill(x, y, x + 16, y + 16, 0xFF373737);
        }
    }
}
