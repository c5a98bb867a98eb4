// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A loot table of the data pack: its pools, each rolled when all its conditions hold. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    public LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    /** A pool: rolled its number of times, each roll gives one of its item entries, all equally likely. */
    public record Pool(int rolls, List<Predicate<LootContext>> conditions, List<Item> items) {
    }

    public void getRandomItemsRaw(LootParams params, Consumer<ItemStack> output) {
        getRandomItemsRaw(new LootContext(params), output);
    }

    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> output) {
        for (Pool pool : pools) {
            if (pool.conditions().stream().allMatch(condition -> condition.test(context))) {
                for (int roll = 0; roll < pool.rolls(); roll++) {
                    output.accept(new ItemStack(pool.items().get(context.getRandom().nextInt(pool.items().size()))));
                }
            }
        }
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
