// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;

/** Enchantments with their levels, in the order they were added. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(), true);
    /** A map from enchantment id to level; reading it needs registry-aware ops to find the enchantments. */
    public static final Codec<ItemEnchantments> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemEnchantments input, DynamicOps<T> ops, T prefix) {
            // Only the id-to-level map is written and read. A hidden tooltip flag is therefore
            // lost, and decoding always gives a shown one, since it starts from EMPTY; the game's
            // codec also carries show_in_tooltip.
            return DataResult.success(ops.createMap(input.enchantments.object2IntEntrySet().stream()
                    .map(entry -> Pair.of(ops.createString(entry.getKey().getRegisteredName()), ops.createInt(entry.getIntValue())))));
        }

        @Override
        public <T> DataResult<Pair<ItemEnchantments, T>> decode(DynamicOps<T> ops, T input) {
            if (!(ops instanceof RegistryOps<T> registryOps)) {
                return DataResult.error(() -> "Enchantments need registry ops");
            }
            Optional<HolderGetter<Enchantment>> getter = registryOps.getter(Registries.ENCHANTMENT);
            if (getter.isEmpty()) {
                return DataResult.error(() -> "No enchantment registry");
            }
            return ops.getMapValues(input).flatMap(entries -> {
                Mutable mutable = new Mutable(EMPTY);
                for (Pair<T, T> entry : entries.toList()) {
                    String id = ops.getStringValue(entry.getFirst()).getOrThrow();
                    Optional<Holder.Reference<Enchantment>> holder = getter.get()
                            .get(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(id)));
                    if (holder.isEmpty()) {
                        return DataResult.error(() -> "Unknown enchantment " + id);
                    }
                    // Mutable.set clamps levels above 255 and drops levels of 0 or less, where the
                    // game's codec rejects a level above 255.
                    mutable.set(holder.get(), ops.getNumberValue(entry.getSecond()).getOrThrow().intValue());
                }
                return DataResult.success(Pair.of(mutable.toImmutable(), input));
            });
        }
    };

    /** Enchantment ids and levels; the receiving side finds the enchantments in its registries. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemEnchantments> STREAM_CODEC = StreamCodec.of((buf, value) -> {
        buf.writeVarInt(value.enchantments.size());
        value.enchantments.object2IntEntrySet().forEach(entry -> {
            // Each enchantment is written as its resource location, where the game writes its
            // numeric registry id, so these bytes differ from the game's.
            buf.writeResourceLocation(entry.getKey().unwrapKey().orElseThrow().location());
            buf.writeVarInt(entry.getIntValue());
        });
        buf.writeBoolean(value.showInTooltip);
    }, buf -> {
        Registry<Enchantment> registry = buf.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments = new Object2IntLinkedOpenHashMap<>();
        for (int i = buf.readVarInt(); i > 0; i--) {
            enchantments.put(registry.getHolderOrThrow(ResourceKey.create(Registries.ENCHANTMENT, buf.readResourceLocation())), buf.readVarInt());
        }
        return new ItemEnchantments(enchantments, buf.readBoolean());
    });

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;
    private final boolean showInTooltip;

    ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments, boolean showInTooltip) {
        this.enchantments = enchantments;
        this.showInTooltip = showInTooltip;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return enchantments.getInt(enchantment);
    }

    public Set<Holder<Enchantment>> keySet() {
        return Collections.unmodifiableSet(enchantments.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Collections.unmodifiableSet(enchantments.object2IntEntrySet());
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    /** One line per enchantment: its full name. */
    public void addToTooltip(Item.TooltipContext context, Consumer<Component> tooltip, TooltipFlag flag) {
        // Lines follow insertion order, whereas the game first lists the enchantments in the
        // tooltip-order tag, in that tag's order.
        if (showInTooltip) {
            enchantments.object2IntEntrySet().forEach(entry ->
                    tooltip.accept(Enchantment.getFullname(entry.getKey(), entry.getIntValue()).copy().withStyle(ChatFormatting.GRAY)));
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemEnchantments that && enchantments.equals(that.enchantments) && showInTooltip == that.showInTooltip;
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode() * 31 + (showInTooltip ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ItemEnchantments{" + enchantments + "}";
    }

    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;
        private final boolean showInTooltip;

        public Mutable(ItemEnchantments enchantments) {
            this.enchantments = new Object2IntLinkedOpenHashMap<>(enchantments.enchantments);
            this.showInTooltip = enchantments.showInTooltip;
        }

        /** Sets a level; 0 or less removes the enchantment. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) {
                enchantments.removeInt(enchantment);
            } else {
                enchantments.put(enchantment, Math.min(level, 255));
            }
        }

        /** Raises a level to the given one if it is higher. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) {
                enchantments.put(enchantment, Math.min(Math.max(level, enchantments.getInt(enchantment)), 255));
            }
        }

        public void removeIf(Predicate<Holder<Enchantment>> filter) {
            enchantments.keySet().removeIf(filter);
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return enchantments.getInt(enchantment);
        }

        public Set<Holder<Enchantment>> keySet() {
            return enchantments.keySet();
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(enchantments), showInTooltip);
        }
    }
}
