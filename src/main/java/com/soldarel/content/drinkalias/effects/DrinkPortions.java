/*
 * Stores a drink's portion state, a half flag and a dilution count clamped to 0..2, in a compound
 * under KEY inside the stack's custom data component. Each setter rewrites both values together,
 * and the default state is stored as no entry at all.
 */
package com.soldarel.content.drinkalias.effects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class DrinkPortions {
    public static final String KEY = "soldarel:drink_portion";
    private DrinkPortions() {}

    /**
     * Reads from a copy of the custom data tag. A missing key yields an empty compound, so half
     * reads false and dilutions reads 0.
     */
    private static CompoundTag data(ItemStack stack) {
        CustomData custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return custom.copyTag().getCompound(KEY);
    }
    public static boolean half(ItemStack stack) { return !stack.isEmpty() && data(stack).getBoolean("Half"); }
    public static boolean isHalf(ItemStack stack) { return half(stack); }
    public static int dilutions(ItemStack stack) { return Math.clamp(data(stack).getInt("Dilutions"), 0, 2); }
    public static void setHalf(ItemStack stack, boolean value) { write(stack, value, dilutions(stack)); }
    public static void setDilutions(ItemStack stack, int value) { write(stack, half(stack), value); }

    /**
     * Writing not-half with 0 dilutions deletes the entry, and if that leaves custom data empty
     * the whole component is removed. A default stack therefore carries no empty data.
     * Out-of-range counts are clamped, so setDilutions(stack, 5) stores 2.
     */
    private static void write(ItemStack stack, boolean half, int dilutions) {
        if (stack.isEmpty()) return;
        int safe = Math.clamp(dilutions, 0, 2);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (!half && safe == 0) tag.remove(KEY);
            else {
                CompoundTag value = new CompoundTag();
                value.putBoolean("Half", half); value.putInt("Dilutions", safe);
                tag.put(KEY, value);
            }
        });
        if (stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).isEmpty())
            stack.remove(DataComponents.CUSTOM_DATA);
    }
}
