package com.soldarel.client.awards;

import net.minecraft.network.chat.Component;

/** Award GUI texts under {@code gui.soldarel.award.<key>}, with the built-in Chinese text as fallback. */
public final class AwardText {
    public static Component text(String key, String fallback) {
        // The fallback shows when the current language has no entry for the key.
        return Component.translatableWithFallback("gui.soldarel.award." + key, fallback);
    }

    private AwardText() {
    }
}
