// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;

/** A kind of statistic over a registry's entries (items used, blocks mined, ...); one {@link Stat} per entry. */
public class StatType<T> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();

    public StatType(Registry<T> registry, Component displayName) {
        this.registry = registry;
    }

    public Registry<T> getRegistry() {
        return registry;
    }

    public Stat<T> get(T value) {
        return map.computeIfAbsent(value, key -> new Stat<>(this, key));
    }
}
