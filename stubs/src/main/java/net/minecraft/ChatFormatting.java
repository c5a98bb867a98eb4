// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft;

import java.util.Locale;

import javax.annotation.Nullable;

/** The chat colours the mod names, with their legacy codes and RGB values. */
public enum ChatFormatting {
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF);

    private final char code;
    private final int color;

    ChatFormatting(char code, int color) {
        this.code = code;
        this.color = color;
    }

    @Nullable
    public Integer getColor() {
        return color;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public static ChatFormatting getByName(@Nullable String name) {
        for (ChatFormatting format : values()) {
            if (format.getName().equals(name)) {
                return format;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
