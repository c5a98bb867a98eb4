/*
 * Shows a small centred dialog with a text box for an id bound to one block position. OK sends the
 * block position and the typed text to the server in a network payload and closes the dialog;
 * Cancel closes it without sending anything. The box starts with the id passed in, or empty when
 * that is null, and the game keeps running while the dialog is open.
 */
package com.soldarel.client;

import com.soldarel.network.SoldarelNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class StatisticsTheoryScreen extends Screen {
    private final BlockPos blockPos;
    private final String initialUid;
    private EditBox uidBox;
    private int left;
    private int top;

    public StatisticsTheoryScreen(BlockPos blockPos, String initialUid) {
        super(Component.translatable("container.soldarel.statistics_theory"));
        this.blockPos = blockPos;
        // Replaces null with an empty string so the text box always gets a value.
        this.initialUid = initialUid == null ? "" : initialUid;
    }

    @Override
    protected void init() {
        // Centres the 240 by 110 dialog; left and top are recomputed on each init so resizing the
        // window re-centres it.
        this.left = (this.width - 240) / 2;
        this.top = (this.height - 110) / 2;
        this.uidBox = new EditBox(this.font, this.left + 20, this.top + 38, 200, 20,
                Component.translatable("gui.soldarel.statistics_theory.uid"));
        // Caps input at 20 characters on the client; the server receives whatever the box holds
        // when OK is pressed.
        this.uidBox.setMaxLength(20);
        this.uidBox.setValue(this.initialUid);
        this.uidBox.setHint(Component.translatable("gui.soldarel.statistics_theory.uid_hint"));
        this.addRenderableWidget(this.uidBox);
        this.addRenderableWidget(Button.builder(Component.translatable("gui.ok"), button -> this.confirm())
                .bounds(this.left + 35, this.top + 76, 78, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.onClose())
                .bounds(this.left + 127, this.top + 76, 78, 20).build());
        this.setInitialFocus(this.uidBox);
    }

    private void confirm() {
        // Sends the box's current text unchanged, including an empty string.
        PacketDistributor.sendToServer(
                new SoldarelNetwork.ServerboundSetStatisticsTheoryUidPayload(this.blockPos, this.uidBox.getValue()));
        this.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Dims the world behind the dialog, then draws a dark 2-pixel border around a grey body
        // and the title and field labels above the text box.
        this.renderTransparentBackground(guiGraphics);
        guiGraphics.fill(this.left, this.top, this.left + 240, this.top + 110, 0xFF202020);
        guiGraphics.fill(this.left + 2, this.top + 2, this.left + 238, this.top + 108, 0xFFC6C6C6);
        guiGraphics.drawString(this.font, this.title, this.left + 20, this.top + 14, 0x404040, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.soldarel.statistics_theory.uid"), this.left + 20,
                this.top + 28, 0x404040, false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the dialog is open.
        return false;
    }
}
