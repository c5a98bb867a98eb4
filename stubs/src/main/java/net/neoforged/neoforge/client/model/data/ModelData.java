// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.client.model.data;

import java.util.HashMap;
import java.util.Map;

/** Values a block entity hands to its model, by ModelProperty; immutable. */
public final class ModelData {
    public static final ModelData EMPTY = builder().build();
    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    public static <T> ModelData of(ModelProperty<T> property, T value) {
        return builder().with(property, value).build();
    }

    public static Builder builder() {
        return new Builder(new HashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    public Builder derive() {
        return new Builder(new HashMap<>(properties));
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties;

        private Builder(Map<ModelProperty<?>, Object> properties) {
            this.properties = properties;
        }

        public <T> Builder with(ModelProperty<T> property, T value) {
            // A rejected value throws IllegalArgumentException in this stub, where NeoForge throws
            // IllegalStateException.
            if (!property.test(value)) {
                throw new IllegalArgumentException("The value is invalid for this property");
            }
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            // Map.copyOf throws on a null value here; NeoForge keeps nulls.
            return new ModelData(Map.copyOf(properties));
        }
    }
}
