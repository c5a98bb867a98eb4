/*
 * Reads and writes ring-toss fields in a stack's custom-data component, under one compound keyed
 * "soldarel:ringtoss", and leaves any other custom data untouched. A "Source" UUID ties a stack to
 * a table, and an optional "ParkName" string feeds RingItem's tooltip. Writers return a modified
 * copy and leave the argument alone, while readers return null when a field is absent.
 */
package com.soldarel.content.ringtoss;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class RingData {
    private static final String ROOT = "soldarel:ringtoss";

    /**
     * Returns an empty stack as a plain copy without stamping it. Any fields already under the
     * root, such as ParkName, are kept, and only Source is overwritten.
     */
    public static ItemStack stamp(ItemStack stack, UUID table) {
        ItemStack result = stack.copy();
        if (result.isEmpty()) return result;
        CompoundTag tag = result.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag own = tag.getCompound(ROOT).copy();
        own.putUUID("Source", table);
        tag.put(ROOT, own);
        result.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return result;
    }

    @Nullable
    public static UUID source(ItemStack stack) {
        CompoundTag own = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(ROOT);
        return own.hasUUID("Source") ? own.getUUID("Source") : null;
    }

    public static ItemStack withParkName(ItemStack stack, String name) {
        ItemStack result = stack.copy();
        CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> {
            CompoundTag own = tag.getCompound(ROOT).copy();
            // A null name deletes the key, so parkName reports null again, whereas an empty string
            // is stored and shown as unnamed.
            if (name == null) own.remove("ParkName");
            else own.putString("ParkName", name);
            tag.put(ROOT, own);
        });
        return result;
    }

    @Nullable
    public static String parkName(ItemStack stack) {
        CompoundTag own = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(ROOT);
        // The type check makes a ParkName stored as a non-string read as null rather than as text.
        return own.contains("ParkName", Tag.TAG_STRING) ? own.getString("ParkName") : null;
    }

    private RingData() {}
}
