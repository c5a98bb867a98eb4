/*
 * Changes item tooltips for items that are enhanced but whose ultimate enchantment is not yet
 * ready. Both checks come from JadeUltimateEnchantment and are evaluated against the viewing
 * player's level, and nothing changes when there is no player. Each tooltip line is tested by
 * isUltimateLine, which looks for either of two translation keys anywhere in the component tree,
 * and each matching line is replaced by a styled copy.
 */
package com.soldarel.client.jaderabbit;

import com.soldarel.content.jaderabbit.JadeUltimateEnchantment;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/// Grays out the ultimate enchantment lines of an enhanced item while it isn't ready.
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class JadeFootTooltip {

    /**
     * Recurses through siblings, so a line that wraps the enchantment name inside other text still
     * matches.
     */
    public static boolean isUltimateLine(Component component) {
        if (component.getContents() instanceof TranslatableContents translated
                && (translated.getKey().equals(
                        "enchantment.soldarel.ultimate_fortune") ||
                        translated.getKey().equals(
                                "enchantment.soldarel.ultimate_looting"))) {
            return true;
        }
        return component.getSiblings().stream()
                .anyMatch(JadeFootTooltip::isUltimateLine);
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        Player player = event.getEntity();
        // Ready or non-enhanced items keep their normal tooltip colours.
        if (player == null ||
                !JadeUltimateEnchantment.enhanced(event.getItemStack()) ||
                JadeUltimateEnchantment.ready(event.getItemStack(),
                        player.level())) return;

        List<Component> lines = event.getToolTip();
        for (int i = 0; i < lines.size(); i++)
            if (isUltimateLine(lines.get(i)))
                lines.set(i, lines.get(i).copy()
                        .withStyle(ChatFormatting.DARK_GRAY));
    }

    private JadeFootTooltip() {}
}
