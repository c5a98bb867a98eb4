// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.stats;

/** One statistic: a stat type and the entry it counts. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return "Stat{type=" + type.getRegistry().key().location() + ", value=" + value + "}";
    }
}
