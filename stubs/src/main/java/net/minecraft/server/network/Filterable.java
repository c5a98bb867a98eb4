// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server.network;

import java.util.Optional;
import java.util.function.Function;

/** A value as written, and as filtered for players who filter text. */
public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }

    public static Filterable<String> from(FilteredText text) {
        return new Filterable<>(text.raw(), text.filtered() == null || text.filtered().equals(text.raw())
                ? Optional.empty() : Optional.of(text.filtered()));
    }

    public <U> Filterable<U> map(Function<T, U> mapper) {
        return new Filterable<>(mapper.apply(raw), filtered.map(mapper));
    }

    public T get(boolean filter) {
        return filter ? filtered.orElse(raw) : raw;
    }
}
