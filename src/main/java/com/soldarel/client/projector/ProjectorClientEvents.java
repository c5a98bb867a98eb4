/*
 * Client game-bus handlers for projectors. Each client tick advances ProjectionClientState, and
 * entities leaving a client level are reported to it. Logout, player clone and client level unload
 * all route through clear(), which resets that state and ProjectorBlockRenderer together. The hud
 * handler draws a tooltip-styled panel beside the crosshair when the player looks at a projector
 * block entity. The panel lists up to two upgrade slots and the inserted rune, or the rune's
 * remaining cooldown.
 */
package com.soldarel.client.projector;

import com.soldarel.content.projector.ProjectorBlockEntity;
import com.soldarel.content.projector.RuneData;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class ProjectorClientEvents {
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ProjectionClientState.tick();
    }

    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        // EntityLeaveLevelEvent fires for server levels too; only client-side removals concern the
        // client projection state.
        if (event.getLevel().isClientSide()) {
            ProjectionClientState.removed(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void clonePlayer(ClientPlayerNetworkEvent.Clone event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            clear();
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns unless a level and player exist, no screen is open, the GUI is shown and the
        // crosshair targets a block whose block entity is a projector; hit and projector are bound
        // only when every check passes.
        if (minecraft.level == null || minecraft.player == null || minecraft.screen != null
                || minecraft.options.hideGui
                || !(minecraft.hitResult instanceof BlockHitResult hit)
                || !(minecraft.level.getBlockEntity(hit.getBlockPos())
                instanceof ProjectorBlockEntity projector)) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        Component title = Component.translatableWithFallback(
                "gui.soldarel.projector.upgrades", "升级槽");
        Component empty = Component.translatableWithFallback(
                "gui.soldarel.projector.empty", "空");
        List<ItemStack> upgrades = projector.upgrades();
        ItemStack rune = projector.rune();
        // Cooldown is in ticks; e.g. 21 ticks gives (21 + 19) / 20 = 2 seconds in the text below.
        int cooldown = RuneData.remainingCooldown(rune, minecraft.level.getGameTime());
        // Remaining ticks shown as whole seconds, rounded up
        Component runeText = cooldown > 0
                ? Component.translatable("gui.soldarel.projector.cooldown",
                (cooldown + 19) / 20)
                : rune.getHoverName();
        // Width starts at 92 or the title width plus 12; the rune text and each non-empty upgrade
        // name can widen it by their width plus 32, leaving room for the icon column.
        int contentWidth = Math.max(92, minecraft.font.width(title) + 12);
        // 61 fits the title and two 22-pixel slot rows; 84 adds the rune row drawn at y + 62.
        int height = rune.isEmpty() ? 61 : 84;
        if (!rune.isEmpty()) {
            contentWidth = Math.max(contentWidth,
                    minecraft.font.width(runeText) + 32);
        }
        for (ItemStack upgrade : upgrades) {
            if (!upgrade.isEmpty()) {
                contentWidth = Math.max(contentWidth,
                        minecraft.font.width(upgrade.getHoverName()) + 32);
            }
        }
        // Clamps the panel to the screen minus 24 pixels but never below 40; e.g. a 100-wide GUI
        // caps it at 76.
        int width = Math.min(contentWidth,
                Math.max(40, graphics.guiWidth() - 24));
        // Places the panel 16 pixels right of centre and 12 above centre, kept 8 pixels inside the
        // edges; e.g. GUI width 320 and panel width 92 give x = min(220, 176) = 176.
        int x = Math.max(8, Math.min(graphics.guiWidth() - width - 8,
                graphics.guiWidth() / 2 + 16));
        int y = Math.max(8, Math.min(graphics.guiHeight() - height - 8,
                graphics.guiHeight() / 2 - 12));
        graphics.pose().pushPose();
        try {
            // Raises the depth to 400 so the panel draws in front of content at lower depths.
            graphics.pose().translate(0.0F, 0.0F, 400.0F);
            TooltipRenderUtil.renderTooltipBackground(graphics, x, y, width,
                    height, 0);
            graphics.drawString(minecraft.font, title, x + 2, y + 1,
                    0xFFDFD4EC, false);
            // Only the first two slots are drawn even if maxUpgrades is larger, matching the fixed
            // height; slots past the end of upgrades render as empty.
            for (int slot = 0; slot < Math.min(2, projector.maxUpgrades());
                 slot++) {
                int sx = x + 2;
                int sy = y + 16 + slot * 22;
                graphics.fill(sx, sy, sx + 20, sy + 20, 0xFF080612);
                graphics.renderOutline(sx, sy, 20, 20, 0xFF625378);
                ItemStack upgrade = slot < upgrades.size()
                        ? upgrades.get(slot) : ItemStack.EMPTY;
                if (!upgrade.isEmpty()) {
                    graphics.renderItem(upgrade, sx + 2, sy + 2);
                    graphics.renderItemDecorations(minecraft.font, upgrade,
                            sx + 2, sy + 2);
                    // The name is cut to width - 28 pixels so it fits to the right of the 20-pixel
                    // slot at sx + 25.
                    graphics.drawString(minecraft.font,
                            minecraft.font.plainSubstrByWidth(
                                    upgrade.getHoverName().getString(),
                                    width - 28),
                            sx + 25, sy + 6, 0xFFD6F4F3, false);
                } else {
                    // Shrinks the empty label to fit 16 pixels, never enlarging it; e.g. a
                    // 24-pixel label gets scale 16 / 24 ≈ 0.67, and Math.max(1, ...) avoids
                    // dividing by zero for zero-width text.
                    float scale = Math.min(1.0F,
                            16.0F / Math.max(1, minecraft.font.width(empty)));
                    graphics.pose().pushPose();
                    try {
                        // Moves the origin to the slot centre so the offsets below centre the
                        // scaled label.
                        graphics.pose().translate(sx + 10, sy + 10, 0.0F);
                        graphics.pose().scale(scale, scale, 1.0F);
                        graphics.drawString(minecraft.font, empty,
                                -minecraft.font.width(empty) / 2,
                                -minecraft.font.lineHeight / 2, 0xFF777184, false);
                    } finally {
                        // Popping in finally keeps the pose stack balanced even if drawing throws.
                        graphics.pose().popPose();
                    }
                }
            }
            if (!rune.isEmpty()) {
                // Sits below both slot rows, which end at 16 + 2 * 22 = 60 pixels.
                int sy = y + 62;
                graphics.renderItem(rune, x + 4, sy);
                graphics.renderItemDecorations(minecraft.font, rune, x + 4, sy);
                graphics.drawString(minecraft.font,
                        minecraft.font.plainSubstrByWidth(
                                runeText.getString(), width - 28),
                        x + 27, sy + 5, 0xFFD6F4F3, false);
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Shared by logout, clone and unload so client projection state and renderer state are always
     * reset together.
     */
    private static void clear() {
        ProjectionClientState.clear();
        ProjectorBlockRenderer.clear();
    }

    private ProjectorClientEvents() {
    }
}
