/*
 * Client hooks for bead decorations. Decorated items get a tooltip line saying a decoration is
 * attached. The plain smithing screen is replaced by BeadSmithingScreen, which reuses the same
 * menu and title.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadDecoration;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.SmithingScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class BeadDecorationClientEvents {
    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        if (BeadDecoration.has(event.getItemStack())) {
            // Inserts right after the first tooltip line, or at index 0 if the tooltip is empty.
            event.getToolTip().add(Math.min(1, event.getToolTip().size()), Component.translatable("tooltip.soldarel.bead_decoration.attached").withStyle(ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        // An exact class match leaves subclasses of SmithingScreen untouched.
        if (event.getNewScreen() != null && event.getNewScreen().getClass() == SmithingScreen.class
                && Minecraft.getInstance().player != null) {
            SmithingScreen source = (SmithingScreen) event.getNewScreen();
            event.setNewScreen(new BeadSmithingScreen(source.getMenu(),
                    Minecraft.getInstance().player.getInventory(), source.getTitle()));
        }
    }
}
