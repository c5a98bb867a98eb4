// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** An entity's synched values by accessor id; setting a changed value tells the holder. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();
    private final SyncedDataHolder entity;
    private final Object[] values;

    private SynchedEntityData(SyncedDataHolder entity, Object[] values) {
        this.entity = entity;
        this.values = values;
    }

    /** The next id for the class: one past the last id its class or nearest ancestor took. */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> type, EntityDataSerializer<T> serializer) {
        synchronized (LAST_IDS) {
            int last = -1;
            for (Class<?> each = type; each != null; each = each.getSuperclass()) {
                if (LAST_IDS.containsKey(each)) {
                    last = LAST_IDS.get(each);
                    break;
                }
            }
            // No id limit is checked here; the game rejects ids above 254.
            LAST_IDS.put(type, last + 1);
            return new EntityDataAccessor<>(last + 1, serializer);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (accessor.id() >= values.length || values[accessor.id()] == null) {
            throw new IllegalArgumentException("Unknown synched data accessor " + accessor.id() + " for " + entity);
        }
        return (T) values[accessor.id()];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!Objects.equals(get(accessor), value)) {
            // The game also marks the entry dirty so it is sent to clients; this stub does not.
            values[accessor.id()] = value;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.putIfAbsent(accessor.id(), Objects.requireNonNull(value)) != null) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            return this;
        }

        public SynchedEntityData build() {
            // Undefined ids stay null here; the game's build throws on any gap.
            Object[] array = new Object[values.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1];
            values.forEach((id, value) -> array[id] = value);
            return new SynchedEntityData(entity, array);
        }
    }
}
