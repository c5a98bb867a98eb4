// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.storage.loot;

import java.util.function.Consumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;

/** A loot table. Data packs are not loaded, so every table is the empty one and rolls nothing. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable();

    private LootTable() {
    }

    public void getRandomItemsRaw(LootParams params, Consumer<ItemStack> output) {
        getRandomItemsRaw(new LootContext(params), output);
    }

    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> output) {
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return getRandomItems(new LootContext(params));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        getRandomItemsRaw(context, items::add);
        return items;
    }
}
