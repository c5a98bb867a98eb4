// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike, Holder.Owner<Item> {
    private final Holder.Reference<Item> holder = new Holder.Reference<>();
    private final int maxStackSize;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    @Override
    public Holder.Reference<Item> builtInRegistryHolder() {
        return holder;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public String toString() {
        return holder.isBound() ? holder.key().location().toString() : super.toString();
    }

    public static class Properties {
        int maxStackSize = 64;

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }
    }
}
