// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Matches stacks of some items, or of the items of some tags. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), List.of());
    /** JSON form: {"item": id}, {"tag": id}, or a list of those. */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Ingredient ingredient, DynamicOps<T> ops, T prefix) {
            List<T> values = new ArrayList<>();
            ingredient.items.forEach(item -> values.add(ops.set(ops.emptyMap(), "item",
                    ops.createString(BuiltInRegistries.ITEM.getKey(item).toString()))));
            ingredient.tags.forEach(tag -> values.add(ops.set(ops.emptyMap(), "tag", ops.createString(tag.location().toString()))));
            return DataResult.success(values.size() == 1 ? values.get(0) : ops.createList(values.stream()));
        }

        @Override
        public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
            List<T> values = ops.getStream(input).result().map(Stream::toList).orElse(List.of(input));
            List<Item> items = new ArrayList<>();
            List<TagKey<Item>> tags = new ArrayList<>();
            for (T value : values) {
                DataResult<String> item = ops.get(value, "item").flatMap(ops::getStringValue);
                DataResult<String> tag = ops.get(value, "tag").flatMap(ops::getStringValue);
                if (!item.isError()) {
                    items.add(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item.getOrThrow())));
                } else if (!tag.isError()) {
                    tags.add(TagKey.create(Registries.ITEM, ResourceLocation.parse(tag.getOrThrow())));
                } else {
                    return DataResult.error(() -> "Not an ingredient: " + value);
                }
            }
            return DataResult.success(Pair.of(new Ingredient(items, tags), input));
        }
    };
    /** Sends the matching items themselves, as the game does. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Ingredient decode(RegistryFriendlyByteBuf buf) {
            List<Item> items = new ArrayList<>();
            for (int i = buf.readVarInt(); i > 0; i--) {
                items.add(ItemStack.STREAM_CODEC.decode(buf).getItem());
            }
            return items.isEmpty() ? EMPTY : new Ingredient(items, List.of());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Ingredient ingredient) {
            ItemStack[] stacks = ingredient.getItems();
            buf.writeVarInt(stacks.length);
            for (ItemStack stack : stacks) {
                ItemStack.STREAM_CODEC.encode(buf, stack);
            }
        }
    };

    private final List<Item> items;
    private final List<TagKey<Item>> tags;

    /**
     * Items are kept apart from tags, so encoding writes every item before every tag; the game
     * keeps one list of values in their given order.
     */
    private Ingredient(List<Item> items, List<TagKey<Item>> tags) {
        this.items = List.copyOf(items);
        this.tags = List.copyOf(tags);
    }

    public static Ingredient of(ItemLike... items) {
        // Air stays in the ingredient here, so it is not empty; the game turns items into stacks
        // and drops empty ones, as the stream overload does.
        return items.length == 0 ? EMPTY : new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList(), List.of());
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks));
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        List<Item> items = stacks.filter(stack -> !stack.isEmpty()).map(ItemStack::getItem).toList();
        return items.isEmpty() ? EMPTY : new Ingredient(items, List.of());
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), List.of(tag));
    }

    /** The stacks this matches: the items given, then the items bound to the tags. */
    public ItemStack[] getItems() {
        // Duplicates are merged by item and a new array is made each call, whereas the game keeps
        // duplicate stacks and caches one array.
        Map<Item, ItemStack> stacks = new LinkedHashMap<>();
        items.forEach(item -> stacks.putIfAbsent(item, new ItemStack(item)));
        for (TagKey<Item> tag : tags) {
            for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
                stacks.putIfAbsent(holder.value(), new ItemStack(holder));
            }
        }
        return stacks.values().toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        // A null stack matches an empty ingredient here; the game's test gives false for null.
        if (stack == null || stack.isEmpty()) {
            return isEmpty();
        }
        return items.contains(stack.getItem()) || tags.stream().anyMatch(stack::is);
    }

    public boolean isEmpty() {
        return items.isEmpty() && tags.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Ingredient that && items.equals(that.items) && tags.equals(that.tags);
    }

    @Override
    public int hashCode() {
        return items.hashCode() * 31 + tags.hashCode();
    }
}
