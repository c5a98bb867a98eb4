// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.network.chat;

import java.util.Objects;

import javax.annotation.Nullable;

import com.google.gson.JsonObject;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** How text looks; each unset part comes from the parent text's style. */
public class Style {
    public static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null, null);
    @Nullable
    private final TextColor color;
    @Nullable
    private final Boolean bold;
    @Nullable
    private final Boolean italic;
    @Nullable
    private final Boolean underlined;
    @Nullable
    private final Boolean strikethrough;
    @Nullable
    private final Boolean obfuscated;
    @Nullable
    private final ClickEvent clickEvent;
    @Nullable
    private final HoverEvent hoverEvent;
    @Nullable
    private final String insertion;
    @Nullable
    private final ResourceLocation font;

    private Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic, @Nullable Boolean underlined,
            @Nullable Boolean strikethrough, @Nullable Boolean obfuscated, @Nullable ClickEvent clickEvent,
            @Nullable HoverEvent hoverEvent, @Nullable String insertion, @Nullable ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    @Nullable
    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    @Nullable
    public String getInsertion() {
        return insertion;
    }

    public ResourceLocation getFont() {
        return font != null ? font : DEFAULT_FONT;
    }

    public Style withColor(@Nullable TextColor newColor) {
        return new Style(newColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withColor(@Nullable ChatFormatting format) {
        return withColor(format == null ? null : TextColor.fromLegacyFormat(format));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(@Nullable Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withItalic(@Nullable Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withUnderlined(@Nullable Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withStrikethrough(@Nullable Boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withObfuscated(@Nullable Boolean value) {
        return new Style(color, bold, italic, underlined, strikethrough, value, clickEvent, hoverEvent, insertion, font);
    }

    public Style withClickEvent(@Nullable ClickEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, event, hoverEvent, insertion, font);
    }

    public Style withHoverEvent(@Nullable HoverEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, event, insertion, font);
    }

    public Style withInsertion(@Nullable String value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, value, font);
    }

    public Style withFont(@Nullable ResourceLocation value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, value);
    }

    public Style applyFormat(ChatFormatting format) {
        return withColor(format);
    }

    /** This style over the parent: what this one sets wins, the rest comes from the parent. */
    public Style applyTo(Style parent) {
        return this == EMPTY ? parent : parent == EMPTY ? this : new Style(color != null ? color : parent.color,
                bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined, strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent, insertion != null ? insertion : parent.insertion,
                font != null ? font : parent.font);
    }

    /** Writes the set parts into a component's JSON object. */
    void write(JsonObject json) {
        if (color != null) {
            json.addProperty("color", color.serialize());
        }
        addFlag(json, "bold", bold);
        addFlag(json, "italic", italic);
        addFlag(json, "underlined", underlined);
        addFlag(json, "strikethrough", strikethrough);
        addFlag(json, "obfuscated", obfuscated);
        if (insertion != null) {
            json.addProperty("insertion", insertion);
        }
        if (font != null) {
            json.addProperty("font", font.toString());
        }
        if (clickEvent != null) {
            JsonObject click = new JsonObject();
            click.addProperty("action", clickEvent.getAction().getSerializedName());
            click.addProperty("value", clickEvent.getValue());
            json.add("clickEvent", click);
        }
        // Hover events other than show_text are dropped when written here; the game also writes
        // show_item and show_entity.
        if (hoverEvent != null && hoverEvent.getValue(HoverEvent.Action.SHOW_TEXT) != null) {
            JsonObject hover = new JsonObject();
            hover.addProperty("action", HoverEvent.Action.SHOW_TEXT.getSerializedName());
            hover.add("contents", Component.Serializer.toJsonTree(hoverEvent.getValue(HoverEvent.Action.SHOW_TEXT)));
            json.add("hoverEvent", hover);
        }
    }

    private static void addFlag(JsonObject json, String name, @Nullable Boolean value) {
        if (value != null) {
            json.addProperty(name, value);
        }
    }

    /** Reads the style parts of a component's JSON object. */
    static Style read(JsonObject json) {
        ClickEvent click = null;
        if (json.has("clickEvent")) {
            JsonObject object = json.getAsJsonObject("clickEvent");
            String action = object.get("action").getAsString();
            for (ClickEvent.Action each : ClickEvent.Action.values()) {
                if (each.getSerializedName().equals(action)) {
                    click = new ClickEvent(each, object.get("value").getAsString());
                }
            }
        }
        HoverEvent hover = null;
        if (json.has("hoverEvent") && json.getAsJsonObject("hoverEvent").get("action").getAsString().equals("show_text")) {
            hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.Serializer.fromJsonTree(json.getAsJsonObject("hoverEvent").get("contents")));
        }
        return new Style(json.has("color") ? TextColor.parseColor(json.get("color").getAsString()) : null, flag(json, "bold"),
                flag(json, "italic"), flag(json, "underlined"), flag(json, "strikethrough"), flag(json, "obfuscated"), click, hover,
                json.has("insertion") ? json.get("insertion").getAsString() : null,
                json.has("font") ? ResourceLocation.tryParse(json.get("font").getAsString()) : null);
    }

    @Nullable
    private static Boolean flag(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsBoolean() : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style style && Objects.equals(style.color, color) && Objects.equals(style.bold, bold)
                && Objects.equals(style.italic, italic) && Objects.equals(style.underlined, underlined)
                && Objects.equals(style.strikethrough, strikethrough) && Objects.equals(style.obfuscated, obfuscated)
                && Objects.equals(style.clickEvent, clickEvent) && Objects.equals(style.hoverEvent, hoverEvent)
                && Objects.equals(style.insertion, insertion) && Objects.equals(style.font, font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }
}
