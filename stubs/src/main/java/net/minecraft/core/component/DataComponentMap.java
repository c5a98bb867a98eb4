// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/** Values by component type. */
public interface DataComponentMap {
    DataComponentMap EMPTY = new Builder().build();

    @Nullable
    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    static Builder builder() {
        return new Builder();
    }

    class Builder {
        private final Map<DataComponentType<?>, Object> values = new IdentityHashMap<>();

        Builder() {
        }

        /** Sets a value; null removes it. */
        public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
            if (value == null) {
                values.remove(type);
            } else {
                values.put(type, value);
            }
            return this;
        }

        public Builder addAll(DataComponentMap map) {
            for (DataComponentType<?> type : map.keySet()) {
                values.put(type, map.get(type));
            }
            return this;
        }

        public DataComponentMap build() {
            Map<DataComponentType<?>, Object> built = Collections.unmodifiableMap(new IdentityHashMap<>(values));
            return new DataComponentMap() {
                @Nullable
                @Override
                @SuppressWarnings("unchecked")
                public <T> T get(DataComponentType<? extends T> type) {
                    return (T) built.get(type);
                }

                @Override
                public Set<DataComponentType<?>> keySet() {
                    return built.keySet();
                }

                @Override
                public String toString() {
                    return built.toString();
                }
            };
        }
    }
}
