// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;

import net.minecraft.core.HolderLookup;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: contents (literal, translation, key name), a style, and sibling texts that follow it. */
public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    default FormattedCharSequence getVisualOrderText() {
        return Language.getInstance().getVisualOrder(this);
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parentStyle) {
        Style style = getStyle().applyTo(parentStyle);
        Optional<T> result = getContents().visit(consumer, style);
        for (int i = 0; result.isEmpty() && i < getSiblings().size(); i++) {
            result = getSiblings().get(i).visit(consumer, style);
        }
        return result;
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        for (int i = 0; result.isEmpty() && i < getSiblings().size(); i++) {
            result = getSiblings().get(i).visit(consumer);
        }
        return result;
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent keybind(String name) {
        return MutableComponent.create(new KeybindContents(name));
    }

    /** Components as JSON text, as chat and item names store them. */
    class Serializer {
        private Serializer() {
        }

        /**
         * The registries are ignored here. Plain text with no style or siblings comes out as
         * {"text":"hi"}, while the game's codec collapses it to the bare JSON string "hi".
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return toJsonTree(component).toString();
        }

        @Nullable
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement tree = JsonParser.parseString(json);
            return tree.isJsonNull() ? null : fromJsonTree(tree);
        }

        static JsonElement toJsonTree(Component component) {
            JsonObject json = new JsonObject();
            switch (component.getContents()) {
                case PlainTextContents text -> json.addProperty("text", text.text());
                case KeybindContents keybind -> json.addProperty("keybind", keybind.name());
                case TranslatableContents translation -> {
                    json.addProperty("translate", translation.getKey());
                    if (translation.getFallback() != null) {
                        json.addProperty("fallback", translation.getFallback());
                    }
                    if (translation.getArgs().length > 0) {
                        JsonArray args = new JsonArray();
                        for (Object arg : translation.getArgs()) {
                            args.add(arg instanceof Component each ? toJsonTree(each) : new JsonPrimitive(String.valueOf(arg)));
                        }
                        json.add("with", args);
                    }
                }
                // Other contents go out as their toString text here, while the game writes score,
                // selector and nbt contents in their own fields.
                default -> json.addProperty("text", component.getContents().toString());
            }
            component.getStyle().write(json);
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                component.getSiblings().forEach(sibling -> extra.add(toJsonTree(sibling)));
                json.add("extra", extra);
            }
            return json;
        }

        static MutableComponent fromJsonTree(JsonElement tree) {
            if (tree.isJsonPrimitive()) {
                return literal(tree.getAsString());
            }
            if (tree.isJsonArray()) {
                // An array becomes an empty root with every element appended here, while the game
                // makes the first element the root, so its style carries to the rest, and rejects
                // an empty array.
                MutableComponent result = empty();
                tree.getAsJsonArray().forEach(element -> result.append(fromJsonTree(element)));
                return result;
            }
            JsonObject json = tree.getAsJsonObject();
            MutableComponent component;
            if (json.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (json.has("with")) {
                    json.getAsJsonArray("with").forEach(arg -> args.add(arg.isJsonPrimitive() ? arg.getAsString() : fromJsonTree(arg)));
                }
                component = translatableWithFallback(json.get("translate").getAsString(),
                        json.has("fallback") ? json.get("fallback").getAsString() : null, args.toArray());
            } else if (json.has("keybind")) {
                component = keybind(json.get("keybind").getAsString());
            } else {
                component = literal(json.has("text") ? json.get("text").getAsString() : "");
            }
            component.setStyle(Style.read(json));
            if (json.has("extra")) {
                json.getAsJsonArray("extra").forEach(element -> component.append(fromJsonTree(element)));
            }
            return component;
        }
    }
}
