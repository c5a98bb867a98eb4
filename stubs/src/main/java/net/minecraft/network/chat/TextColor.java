// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.network.chat;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;

/** An RGB colour, named when it is one of the chat colours. */
public final class TextColor {
    private final int value;
    @Nullable
    private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /**
     * An RGB value equal to a chat colour comes back named here, so it serializes as the name; the
     * game's fromRgb always gives an unnamed colour, written as #RRGGBB.
     */
    public static TextColor fromRgb(int value) {
        for (ChatFormatting format : ChatFormatting.values()) {
            if (format.getColor() == (value & 0xFFFFFF)) {
                return fromLegacyFormat(format);
            }
        }
        return new TextColor(value, null);
    }

    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.getColor() == null ? null : new TextColor(format.getColor(), format.getName());
    }

    /** A chat colour's name or #RRGGBB; null if the text is neither. */
    @Nullable
    static TextColor parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                return fromRgb(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting format = ChatFormatting.getByName(text);
        return format == null ? null : fromLegacyFormat(format);
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && color.value == value && Objects.equals(color.name, name);
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
