// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.locale;

import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** The translations in use; the stand-in loads no language files, so every key reads as its default. */
public abstract class Language {
    private static final Language INSTANCE = new Language() {
        @Override
        public String getOrDefault(String key, String defaultValue) {
            return defaultValue;
        }
    };

    public static Language getInstance() {
        return INSTANCE;
    }

    public abstract String getOrDefault(String key, String defaultValue);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    /** The text's characters with their styles, left to right. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        // Section-sign format codes stay as plain characters here; the game turns them into
        // styles.
        return sink -> text.visit((style, part) -> {
            int[] index = {0};
            boolean go = part.codePoints().allMatch(codePoint -> sink.accept(index[0]++, style, codePoint));
            return go ? Optional.empty() : Optional.of(Boolean.FALSE);
        }, Style.EMPTY).isEmpty();
    }
}
