// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.core.component;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/** Components a stack must have with equal values (made by item; only EMPTY is needed so far). */
public final class DataComponentPredicate {
    public static final DataComponentPredicate EMPTY = new DataComponentPredicate(DataComponentMap.EMPTY);
    private final DataComponentMap expected;

    private DataComponentPredicate(DataComponentMap expected) {
        this.expected = expected;
    }

    public boolean test(ItemStack stack) {
        return expected.keySet().stream().allMatch(type -> Objects.equals(expected.get(type), stack.get(type)));
    }
}
