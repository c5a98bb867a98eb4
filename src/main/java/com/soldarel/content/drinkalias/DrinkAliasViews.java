/*
 * Keeps a client-side copy of which player owns which drink alias, keyed by drink item id and
 * filled from State packets. apply merges into or replaces the current entries and publishes a new
 * immutable map, which get and byPlayer read without locking.
 */
package com.soldarel.content.drinkalias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/** Клиентский срез привязок напитков к игрокам. */
public final class DrinkAliasViews {
    public record View(UUID owner, String playerName, String drink, String nickname,
                       List<String> perks, boolean online, String skinValue, String skinSignature) {}

    /**
     * Replaced as a whole and never mutated, so a reader on any thread sees a complete snapshot.
     */
    private static volatile Map<String, View> drinks = Map.of();

    public static View get(ItemStack stack) {
        return drinks.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    public static View byPlayer(UUID id) {
        // Linear scan that returns null when the player owns no drink.
        return drinks.values().stream().filter(view -> view.owner.equals(id)).findFirst().orElse(null);
    }

    public static void clear() { drinks = Map.of(); }

    public static void apply(CompoundTag tag) {
        // Starts from an empty map when Clear is set and from the current entries otherwise, so a
        // packet without Clear is a partial update.
        Map<String, View> next = new HashMap<>(tag.getBoolean("Clear") ? Map.of() : drinks);
        ListTag list = tag.getList("Entries", net.minecraft.nbt.Tag.TAG_COMPOUND);

        // At most 16 entries are read per packet.
        for (int i = 0; i < Math.min(16, list.size()); i++) {
            CompoundTag entry = list.getCompound(i);

            if (!entry.hasUUID("Owner")) continue;

            UUID owner = entry.getUUID("Owner");
            // The owner's old binding is dropped before validation, so an entry with an empty or
            // invalid drink or nickname acts as a removal for that owner.
            next.values().removeIf(view -> view.owner().equals(owner));
            String drink = entry.getString("Drink");
            String nickname = entry.getString("Nickname");
            if (drink.isEmpty() || drink.length() > 256
                    || !DrinkEndorsementData.validNickname(nickname)) continue;
            List<String> perks = new ArrayList<>();
            ListTag perkTag = entry.getList("Perks", net.minecraft.nbt.Tag.TAG_STRING);

            // Keeps at most three perks; the put below replaces any other owner's view of the same
            // drink.
            for (int perk = 0; perk < Math.min(3, perkTag.size()); perk++) perks.add(perkTag.getString(perk));
            next.put(drink, new View(owner, entry.getString("PlayerName"), drink, nickname,
                    List.copyOf(perks), entry.getBoolean("Online"), entry.getString("Skin"),
                    entry.getString("SkinSignature")));
        }

        drinks = Map.copyOf(next);
    }

    private DrinkAliasViews() {}
}
