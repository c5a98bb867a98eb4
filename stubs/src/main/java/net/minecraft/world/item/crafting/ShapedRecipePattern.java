// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** A shaped recipe's grid of ingredients; it matches the same grid or its mirror. */
public final class ShapedRecipePattern {
    /** JSON form: "key" (a character to an ingredient) and "pattern" (rows of characters, space for nothing). */
    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<ShapedRecipePattern> decode(DynamicOps<T> ops, T input) {
            DataResult<List<String>> rows = ops.get(input, "pattern").flatMap(value -> Codec.STRING.listOf().parse(ops, value));
            DataResult<Stream<Pair<T, T>>> keys = ops.get(input, "key").flatMap(ops::getMapValues);
            if (rows.isError() || keys.isError()) {
                return DataResult.error(() -> "A shaped pattern needs key and pattern: " + input);
            }
            Map<Character, Ingredient> key = new LinkedHashMap<>();
            for (Pair<T, T> entry : keys.getOrThrow().toList()) {
                DataResult<Ingredient> ingredient = Ingredient.CODEC.parse(ops, entry.getSecond());
                if (ingredient.isError()) {
                    return DataResult.error(() -> "Bad ingredient in " + input);
                }
                key.put(ops.getStringValue(entry.getFirst()).getOrThrow().charAt(0), ingredient.getOrThrow());
            }
            return DataResult.success(of(key, rows.getOrThrow()));
        }

        @Override
        public <T> DataResult<T> encode(ShapedRecipePattern pattern, DynamicOps<T> ops, T map) {
            if (pattern.data.isEmpty()) {
                return DataResult.error(() -> "A pattern made from the network has no key to save");
            }
            List<Pair<T, T>> keys = new ArrayList<>();
            for (Map.Entry<Character, Ingredient> entry : pattern.data.get().key().entrySet()) {
                keys.add(Pair.of(ops.createString(String.valueOf(entry.getKey())), Ingredient.CODEC.encodeStart(ops, entry.getValue()).getOrThrow()));
            }
            T withKey = ops.set(map, "key", ops.createMap(keys.stream()));
            return DataResult.success(ops.set(withKey, "pattern", ops.createList(pattern.data.get().pattern().stream().map(ops::createString))));
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipePattern> STREAM_CODEC = StreamCodec.of(
            (buf, pattern) -> {
                buf.writeVarInt(pattern.width);
                buf.writeVarInt(pattern.height);
                pattern.ingredients.forEach(ingredient -> Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ingredient));
            },
            buf -> {
                int width = buf.readVarInt();
                int height = buf.readVarInt();
                NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
                ingredients.replaceAll(ignored -> Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
                return new ShapedRecipePattern(width, height, ingredients, Optional.empty());
            });

    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final Optional<Data> data;

    public ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients, Optional<Data> data) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.data = data;
    }

    public static ShapedRecipePattern of(Map<Character, Ingredient> key, String... pattern) {
        return of(key, List.of(pattern));
    }

    /**
     * Nothing is checked or trimmed here, whereas the game rejects empty patterns, more than three
     * rows or columns, rows of unequal width, space as a key, keys longer than one character, and
     * key symbols left unused or undefined, and it trims blank edge rows and columns.
     */
    public static ShapedRecipePattern of(Map<Character, Ingredient> key, List<String> pattern) {
        int height = pattern.size();
        int width = pattern.stream().mapToInt(String::length).max().orElse(0);
        NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int row = 0; row < height; row++) {
            String line = pattern.get(row);
            for (int column = 0; column < line.length(); column++) {
                char symbol = line.charAt(column);
                ingredients.set(column + row * width, symbol == ' ' ? Ingredient.EMPTY : key.get(symbol));
            }
        }
        return new ShapedRecipePattern(width, height, ingredients, Optional.of(new Data(Map.copyOf(key), List.copyOf(pattern))));
    }

    /** True when the input's filled area, trimmed of empty rows and columns, is this grid or its mirror. */
    public boolean matches(CraftingInput input) {
        // The input is trimmed here, whereas the game expects an already trimmed input, compares
        // its size directly, and first requires its count of filled slots to equal the pattern's
        // count of non-empty ingredients.
        int left = input.width();
        int top = input.height();
        int right = -1;
        int bottom = -1;
        for (int row = 0; row < input.height(); row++) {
            for (int column = 0; column < input.width(); column++) {
                if (!input.getItem(column, row).isEmpty()) {
                    left = Math.min(left, column);
                    top = Math.min(top, row);
                    right = Math.max(right, column);
                    bottom = Math.max(bottom, row);
                }
            }
        }
        if (right < 0 || right - left + 1 != width || bottom - top + 1 != height) {
            return false;
        }
        return matches(input, left, top, false) || matches(input, left, top, true);
    }

    private boolean matches(CraftingInput input, int left, int top, boolean mirrored) {
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                Ingredient ingredient = ingredients.get((mirrored ? width - 1 - column : column) + row * width);
                ItemStack stack = input.getItem(left + column, top + row);
                if (ingredient.isEmpty() ? !stack.isEmpty() : !ingredient.test(stack)) {
                    return false;
                }
            }
        }
        return true;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public NonNullList<Ingredient> ingredients() {
        return ingredients;
    }

    public record Data(Map<Character, Ingredient> key, List<String> pattern) {
    }
}
