/*
 * Immutable client view of one park, built from server NBT by read. Every list is capped: at most
 * 64 facilities, 128 stacks per facility, 128 guards, and 128 entries per string list. Entries
 * missing required keys are skipped. Strings longer than 100 chars in the name lists are dropped.
 * All lists and the set are wrapped in List.copyOf or Set.copyOf before being stored, so screens
 * cannot modify them.
 */
package com.soldarel.client.amusement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

record AmusementSnapshot(UUID token, UUID owner, String dimension, boolean isOwner, boolean punishBreak, boolean punishAttack,
                         List<Facility> facilities, List<Guard> guards, List<String> managers, List<String> players,
                         List<String> entities, Set<UUID> merchants) {
    /**
     * index is the entry's position in the server list, and AmusementClient.send matches selected
     * against it. open and close are always in 0..23999.
     */
    record Facility(int index, UUID id, BlockPos pos, long revenue, boolean loaded, boolean park, boolean suspended,
                    List<Stock> inventory, String kind, UUID parkId, String parkName, int open, int close, boolean allDay,
                    boolean trading) {}

    record Stock(int slot, ItemStack stack) {}

    record Guard(UUID id, BlockPos pos, String type) {}

    static AmusementSnapshot read(CompoundTag tag) {
        List<Facility> facilities = new ArrayList<>();
        Set<UUID> merchants = new HashSet<>();
        ListTag list = tag.getList("Facilities", Tag.TAG_COMPOUND);
        /* Bounds malformed server data before it reaches screens. */
        for (int i = 0; i < Math.min(64, list.size()); i++) {
            CompoundTag entry = list.getCompound(i);
            // An entry without an Id UUID or a long Pos is skipped, but it still uses up its
            // position i, so the indexes of later facilities do not shift.
            if (!entry.hasUUID("Id") || !entry.contains("Pos", Tag.TAG_LONG)) continue;
            List<Stock> inventory = new ArrayList<>();
            ListTag stacks = entry.getList("Inventory", Tag.TAG_COMPOUND);
            for (int j = 0; j < Math.min(128, stacks.size()); j++) {
                CompoundTag item = stacks.getCompound(j);
                ResourceLocation id = ResourceLocation.tryParse(item.getString("id"));
                // Reads lowercase "count" when present and otherwise "Count"; when both are
                // missing the count is 0 and the stack is dropped.
                int count = item.contains("count") ? item.getInt("count") : item.getInt("Count");
                int slot = item.getInt("Slot");
                // Only known item ids in slots 0..127 with a positive count are kept.
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || count < 1 || slot < 0 || slot >= 128) continue;
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), Math.min(count, 999));
                // Any stack that still comes out empty, such as one made from an air id, is
                // skipped.
                if (!stack.isEmpty()) inventory.add(new Stock(slot, stack));
            }
            // Negative revenue becomes 0. Open and close wrap into one day, so -1000 becomes 23000
            // and 25000 becomes 1000. AllDay defaults to true when the key is missing.
            facilities.add(new Facility(i, entry.getUUID("Id"), BlockPos.of(entry.getLong("Pos")),
                    Math.max(0L, entry.getLong("Revenue")), entry.getBoolean("Loaded"), entry.getBoolean("Park"),
                    entry.getBoolean("Suspended"), List.copyOf(inventory), entry.getString("Kind"),
                    entry.hasUUID("ParkId") ? entry.getUUID("ParkId") : null, entry.getString("ParkName"),
                    Math.floorMod(entry.getInt("Open"), 24_000), Math.floorMod(entry.getInt("Close"), 24_000),
                    !entry.contains("AllDay") || entry.getBoolean("AllDay"), entry.getBoolean("Trading")));
            // Suspended facilities contribute no merchant, so shouldGlow never highlights them.
            if (!entry.getBoolean("Suspended") && entry.hasUUID("Merchant")) merchants.add(entry.getUUID("Merchant"));
        }
        List<Guard> guards = new ArrayList<>();
        ListTag roster = tag.getList("Guards", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(128, roster.size()); i++) {
            CompoundTag entry = roster.getCompound(i);
            if (!entry.hasUUID("Id")) continue;
            // A guard's position is optional and stays null when Pos is missing.
            guards.add(new Guard(entry.getUUID("Id"), entry.contains("Pos", Tag.TAG_LONG) ? BlockPos.of(entry.getLong("Pos")) : null, entry.getString("Type")));
        }
        // Token and Owner are null when absent. valid rejects a null token, and send refuses every
        // action except 0 when the owner is null.
        return new AmusementSnapshot(tag.hasUUID("Token") ? tag.getUUID("Token") : null,
                tag.hasUUID("Owner") ? tag.getUUID("Owner") : null, tag.getString("Dimension"),
                tag.getBoolean("IsOwner"), tag.getBoolean("Break"), tag.getBoolean("Attack"), List.copyOf(facilities),
                List.copyOf(guards), strings(tag, "Managers"), strings(tag, "Players"), strings(tag, "Entities"), Set.copyOf(merchants));
    }

    private static List<String> strings(CompoundTag tag, String key) {
        ListTag values = tag.getList(key, Tag.TAG_STRING);
        List<String> out = new ArrayList<>();
        // The cap counts entries read, not entries kept, so out of 130 entries only the first 128
        // are checked. Strings over 100 chars are dropped whole, not cut short.
        for (int i = 0; i < Math.min(128, values.size()); i++) if (values.getString(i).length() <= 100) out.add(values.getString(i));
        return List.copyOf(out);
    }
}
