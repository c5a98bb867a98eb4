/*
 * Replaces the boss bar drawing for bars that belong to a loaded jade rabbit. The bar must be
 * white and its id must equal the boss event id of a JadeRabbit in the client's rendered entities.
 * When both hold, the vanilla drawing is cancelled. The background and progress sprites are drawn
 * with a 0.55 grey tint under blending, and then the boss name is drawn centred above them.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.content.jaderabbit.JadeRabbit;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

/// Draws the jade rabbit's white boss bar dimmed in place of the vanilla one.
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class JadeRabbitBossBar {
    @SubscribeEvent
    public static void draw(
            CustomizeGuiOverlayEvent.BossEventProgress event) {
        Minecraft client = Minecraft.getInstance();
        LerpingBossEvent boss = event.getBossEvent();
        // The colour check is a cheap filter that avoids scanning entities for every other boss
        // bar.
        if (client.level == null || boss.getColor() != BossEvent.BossBarColor.WHITE)
            return;

        boolean jade = false;
        // Rabbits not among the client's rendered entities cannot match, so their bar keeps the
        // vanilla look.
        for (Entity entity : client.level.entitiesForRendering())
            if (entity instanceof JadeRabbit rabbit &&
                    boss.getId().equals(rabbit.getBossEventId())) {
                jade = true;
                break;
            }
        if (!jade) return;

        // Once cancelled, this method must draw the whole bar, including the name.
        event.setCanceled(true);
        GuiGraphics graphics = event.getGuiGraphics();
        int x = event.getX();
        int y = event.getY();

        RenderSystem.enableBlend();
        // The colour multiplies the sprite colours, dimming both sprites equally.
        graphics.setColor(0.55f, 0.55f, 0.55f, 1f);
        try {
            graphics.blitSprite(
                    ResourceLocation
                            .withDefaultNamespace("boss_bar/white_background"),
                    182, 5, 0, 0, x, y, 182, 5);
            // Progress 0.5 gives 91 of the 182 pixels; the clamp bounds out-of-range progress.
            int width = Mth.clamp((int) (boss.getProgress() * 182f), 0, 182);
            if (width > 0)
                graphics.blitSprite(
                        ResourceLocation
                                .withDefaultNamespace("boss_bar/white_progress"),
                        182, 5, 0, 0, x, y, width, 5);
        } finally {
            // Restoring the colour and blend in finally keeps later GUI drawing normal even if a
            // blit throws.
            graphics.setColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }
        // Drawn after the colour reset so the name is not dimmed; x + 91 is the bar's midpoint and
        // the text sits 9 pixels above the bar.
        graphics.drawString(client.font, boss.getName(),
                x + 91 - client.font.width(boss.getName()) / 2, y - 9,
                0xFFFFFF);
    }

    private JadeRabbitBossBar() {}
}
