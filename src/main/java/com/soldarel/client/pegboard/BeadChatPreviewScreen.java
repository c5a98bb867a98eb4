/*
 * Full-screen viewer that shows the bead artwork behind a chat icon as a rotatable 3D item. open
 * turns a chat style's click event into a codepoint and a name and opens the screen. init either
 * replays the cached Preview or sends a PreviewRequest. accept, fed by server replies, builds an
 * artwork ItemStack when the open screen's codepoint matches. render draws the item clipped to a
 * framed box. Left-drag rotates it and scrolling zooms it. Until data arrives, the screen shows
 * loading or missing text.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadSpeakerChat;
import com.soldarel.content.pegboard.BeadSpeakerData;
import com.soldarel.content.pegboard.PegboardContent;
import com.soldarel.content.pegboard.PegboardData;
import com.soldarel.content.pegboard.PegboardItem;
import com.soldarel.network.BeadSpeakerPayloads;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

public final class BeadChatPreviewScreen extends Screen {
    /**
     * Holds only the most recent non-empty preview and is shared by every instance; logout clears
     * it.
     */
    private static BeadSpeakerPayloads.Preview cached;

    public static void clearCache() {
        cached = null;
    }

    private final Screen parent;
    private final int codepoint;
    private ItemStack artwork = ItemStack.EMPTY;
    private int artWidth;
    private int artHeight;
    private float zoom = 1F;
    private float yaw;
    private float pitch;
    private boolean dragging;
    /**
     * init runs again when the screen is resized, so this flag makes the cache lookup or request
     * happen only once per screen.
     */
    private boolean requested;
    private boolean missing;
    /**
     * Start time for the 8-second timeout shown in render.
     */
    private long requestedAt;

    public BeadChatPreviewScreen(Screen parent, int codepoint, String name) {
        super(Component.literal(name));
        this.parent = parent;
        this.codepoint = codepoint;
    }

    private static Component tr(String key) {
        return Component.translatable("screen.soldarel.bead_preview." + key);
    }

    public static boolean open(Screen parent, Style style) {
        // false means the style is not a preview link, which leaves the click to the caller.
        if (style == null || !style.getFont().equals(BeadSpeakerChat.FONT) || style.getClickEvent() == null) {
            return false;
        }
        ClickEvent click = style.getClickEvent();
        String value = click.getValue();
        if (click.getAction() != ClickEvent.Action.SUGGEST_COMMAND
                || !value.startsWith("soldarel:bead_preview/")) {
            return false;
        }
        // Example: "soldarel:bead_preview/57345/abc" gives ["57345", "abc"]; the limit of 2 keeps
        // any further slashes in the name.
        String[] parts = value.substring("soldarel:bead_preview/".length()).split("/", 2);
        try {
            int codepoint = Integer.parseInt(parts[0]);
            // icon codepoints live in U+E000..U+EFFF
            if (parts.length == 2
                    && codepoint >= 57344
                    && codepoint < 61440
                    && BeadSpeakerData.validToken(parts[1])) {
                Minecraft.getInstance().setScreen(new BeadChatPreviewScreen(parent, codepoint, parts[1]));
            }
        } catch (NumberFormatException ignored) {
        }
        // A link with the preview prefix is consumed even when malformed; in that case no screen
        // opens.
        return true;
    }

    public static void accept(BeadSpeakerPayloads.Preview packet) {
        // A width of 0 is the server's "no artwork" reply and never replaces the cache.
        if (packet.width() > 0) {
            cached = packet;
        }
        // Replies for another codepoint, or with no preview screen open, only update the cache.
        if (Minecraft.getInstance().screen instanceof BeadChatPreviewScreen screen
                && screen.codepoint == packet.codepoint()) {
            screen.missing = packet.width() == 0;
            if (screen.missing) {
                return;
            }
            // Rebuilds the artwork data from the packet and attaches it to a fresh artwork item,
            // so the normal item renderer can draw it.
            CompoundTag tag = new CompoundTag();
            tag.putInt("Width", packet.width());
            tag.putInt("Height", packet.height());
            PegboardData.writePixels(tag, packet.pixels());
            screen.artwork = new ItemStack(PegboardContent.ARTWORK.get());
            PegboardItem.data(screen.artwork, tag);
            screen.artWidth = packet.width();
            screen.artHeight = packet.height();
        }
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 75, height - 28, 150, 20).build());
        if (!requested) {
            requested = true;
            requestedAt = System.currentTimeMillis();
            // A cache hit for the same codepoint skips the server round trip.
            if (cached != null && cached.codepoint() == codepoint) {
                accept(cached);
            } else {
                PacketDistributor.sendToServer(new BeadSpeakerPayloads.PreviewRequest(codepoint));
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // renderBackground is empty, so this fill is the only backdrop.
        graphics.fill(0, 0, width, height, 0xEE181818);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        graphics.fill(20, 43, width - 20, height - 65, 0xFF555555);
        graphics.fill(21, 44, width - 21, height - 66, 0xFF000000);
        if (!artwork.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("screen.soldarel.bead_preview.size",
                    artWidth, artHeight), width / 2, 28, 0xCCCCCC);
            // Flushes pending 2D draws before the scissor, so they are not clipped by it.
            graphics.flush();
            graphics.enableScissor(21, 44, width - 21, height - 66);
            graphics.pose().pushPose();
            // Centers on the black viewport box and pushes the item forward in z, so it draws over
            // the GUI.
            graphics.pose().translate(width / 2F, (44 + height - 66) / 2F, 160F);
            // Example: a 400x300 screen gives min(330, 170) = 170, times 0.7 = 119 at zoom 1; 12
            // is the floor for tiny screens.
            float fit = Math.max(12, Math.min(width - 70, height - 130)) * 0.7F * zoom;
            // The negative y scale flips the GUI's downward y, so the model appears upright.
            graphics.pose().scale(fit, -fit, fit);
            graphics.pose().mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(pitch), (float) Math.toRadians(yaw), 0F));
            RenderSystem.enableDepthTest();
            Lighting.setupFor3DItems();
            minecraft.getItemRenderer().renderStatic(artwork, ItemDisplayContext.NONE, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, graphics.pose(), graphics.bufferSource(), minecraft.level, 0);
            graphics.flush();
            graphics.pose().popPose();
            graphics.disableScissor();
            Lighting.setupFor3DItems();
        } else {
            // With no reply after 8 seconds, the text switches from loading to missing.
            graphics.drawCenteredString(font, tr(missing || System.currentTimeMillis() - requestedAt > 8000L ? "missing" : "loading"),
                    width / 2, height / 2, 0xFFFFFF);
        }
        graphics.drawCenteredString(font, tr("controls"), width / 2, height - 53, 0xCCCCCC);
        super.render(graphics, mouseX, mouseY, delta);
    }

    private boolean inside(double x, double y) {
        // Same rectangle as the inner black box and the scissor.
        return x >= 21D && x < width - 21D && y >= 44D && y < height - 66D;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (button == 0 && inside(x, y)) {
            dragging = true;
            // Dropping focus keeps the Done button from staying focused during a drag.
            setFocused(null);
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double deltaX, double deltaY) {
        if (dragging && button == 0) {
            // One degree per pixel of drag, wrapped to the range -180 to 180.
            yaw = Mth.wrapDegrees(yaw + (float) deltaX);
            pitch = Mth.wrapDegrees(pitch + (float) deltaY);
            return true;
        }
        return super.mouseDragged(x, y, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double deltaX, double deltaY) {
        if (inside(x, y)) {
            // Each scroll notch multiplies zoom by 1.15 (1 becomes 1.15, then 1.3225), clamped to
            // the range 0.25 to 8.
            zoom = Mth.clamp(zoom * (float) Math.pow(1.15D, deltaY), 0.25F, 8F);
            return true;
        }
        return super.mouseScrolled(x, y, deltaX, deltaY);
    }
}
