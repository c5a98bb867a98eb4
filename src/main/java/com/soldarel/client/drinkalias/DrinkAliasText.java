package com.soldarel.client.drinkalias;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** Drink-alias texts under {@code drinkalias.soldarel.}; perks are {@code perk.<id>} and {@code perk.<id>.desc}. */
public final class DrinkAliasText {
    private static final String ELLIPSIS = "…";

    public static Component tr(String key, Object... args) {
        return Component.translatable("drinkalias.soldarel." + key, args);
    }

    public static Component perk(String id) {
        return tr("perk." + id);
    }

    public static Component description(String id) {
        return tr("perk." + id + ".desc");
    }

    /** The text cut to {@code maxWidth} pixels, ending with an ellipsis when it was too long. */
    public static Component ellipsize(Font font, Component text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // The ellipsis width is reserved first. If maxWidth is smaller than the ellipsis, the cut
        // is empty and only the ellipsis remains.
        String cut = font.plainSubstrByWidth(text.getString(), Math.max(0, maxWidth - font.width(ELLIPSIS)));
        // The result is a literal of the plain string, keeping only the outer style.
        return Component.literal(cut + ELLIPSIS).setStyle(text.getStyle());
    }

    private DrinkAliasText() {
    }
}
