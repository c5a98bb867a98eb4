/*
 * Keeps the client's copy of the first-drink item from a Milestone packet and shows a recipe-style
 * toast when the packet asks for one. accept stores a single-count copy, firstDrink returns copies
 * of the cached stack, and clear resets it to empty.
 */
package com.soldarel.client.drinkalias;

import com.soldarel.content.drinkalias.DrinkAliasNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Client-side cache of the first drink and the secret-recipe toast. */
public final class DrinkMilestonesClient {
    /**
     * Stays empty until the first packet arrives and again after clear.
     */
    private static ItemStack firstDrink = ItemStack.EMPTY;

    private DrinkMilestonesClient() {}

    public static ItemStack firstDrink() {
        return firstDrink.copy();
    }

    public static void clear() {
        firstDrink = ItemStack.EMPTY;
    }

    public static void accept(DrinkAliasNetwork.Milestone packet) {
        // Any count in the packet is replaced by 1.
        firstDrink = packet.firstDrink().copyWithCount(1);
        if (packet.secretToast()) Minecraft.getInstance().getToasts().addToast(new SecretRecipeToast());
    }

    /** Recipe-style toast announcing the secret recipes. */
    public static final class SecretRecipeToast implements Toast {
        private final Component text = Component.translatable("drinkalias.soldarel.secret_recipes");

        /**
         * The width is the text width plus 38 pixels for the icon and margins, clamped to between
         * 160 and 256.
         */
        @Override public int width() { return Math.max(160, Math.min(256, Minecraft.getInstance().font.width(text) + 38)); }
        /**
         * The height is 9 pixels per wrapped line plus 14, but at least 32; three lines give 41.
         */
        @Override public int height() { return Math.max(32, Minecraft.getInstance().font.split(text, width() - 38).size() * 9 + 14); }

        @Override public Toast.Visibility render(GuiGraphics graphics, ToastComponent component, long visibleTicks) {
            graphics.blitSprite(ResourceLocation.withDefaultNamespace("toast/recipe"), 0, 0, width(), height());
            graphics.renderFakeItem(new ItemStack(Items.NAME_TAG), 8, (height() - 16) / 2);
            List<FormattedCharSequence> lines = component.getMinecraft().font.split(text, width() - 38);
            // Vertically centres the wrapped text block.
            int y = (height() - lines.size() * 9) / 2;
            for (FormattedCharSequence line : lines) {
                graphics.drawString(component.getMinecraft().font, line, 30, y, 0xFF35442D, false);
                y += 9;
            }
            // The toast hides once its elapsed visible time reaches 6000 times the display-time
            // multiplier.
            return visibleTicks >= 6000 * component.getNotificationDisplayTimeMultiplier()
                    ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
        }
    }
}
