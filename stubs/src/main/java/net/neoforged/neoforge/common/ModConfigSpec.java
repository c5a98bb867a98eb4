// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.neoforged.fml.config.IConfigSpec;
import org.apache.commons.lang3.tuple.Pair;

/** A config file's layout: each value's path, default, range and comment, over a night-config file. */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final List<Section> sections;
    @Nullable
    private CommentedConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values, List<Section> sections) {
        this.values = List.copyOf(values);
        this.sections = List.copyOf(sections);
        values.forEach(value -> value.spec = this);
    }

    @Override
    public boolean isLoaded() {
        return config != null;
    }

    @Override
    public void acceptConfig(@Nullable CommentedConfig config) {
        this.config = config;
    }

    @Override
    public boolean correct(CommentedConfig target) {
        boolean changed = false;
        for (Section section : sections) {
            if (section.comment != null && !section.comment.equals(target.getComment(section.path))) {
                target.setComment(section.path, section.comment);
            }
        }
        for (ConfigValue<?> value : values) {
            Object raw = target.get(value.path);
            if (raw == null || value.convert(raw) == null) {
                target.set(value.path, value.storedDefault());
                changed = true;
            }
            if (value.comment != null) {
                target.setComment(value.path, value.comment);
            }
        }
        return changed;
    }

    public void save() {
        if (config instanceof FileConfig file) {
            file.save();
        }
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public enum RestartType {
        NONE,
        WORLD,
        GAME;

        public RestartType with(RestartType other) {
            return other.ordinal() > ordinal() ? other : this;
        }
    }

    private record Section(List<String> path, @Nullable String comment) {
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<Section> sections = new ArrayList<>();
        private final List<String> current = new ArrayList<>();
        @Nullable
        private String comment;
        @Nullable
        private String translation;
        private RestartType restart = RestartType.NONE;

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        public Builder worldRestart() {
            this.restart = RestartType.WORLD;
            return this;
        }

        public Builder gameRestart() {
            this.restart = RestartType.GAME;
            return this;
        }

        /**
         * The name becomes a single path element even if it holds dots, unlike NeoForge, which
         * splits a dotted name into several levels.
         */
        public Builder push(String name) {
            current.add(name);
            sections.add(new Section(List.copyOf(current), comment));
            reset();
            return this;
        }

        /**
         * Popping with no open section throws NoSuchElementException from removeLast here, where
         * NeoForge checks the depth and throws IllegalArgumentException.
         */
        public Builder pop() {
            current.removeLast();
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.path = new ArrayList<>(current);
            value.path.add(value.name);
            value.comment = comment;
            value.translation = translation;
            value.restart = restart;
            values.add(value);
            reset();
            return value;
        }

        private void reset() {
            comment = null;
            translation = null;
            restart = RestartType.NONE;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(name, defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) defaultValue.getClass();
            return add(new ConfigValue<>(name, () -> defaultValue, raw -> type.isInstance(raw) ? type.cast(raw) : null));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(name, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(name, defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(name, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> validator) {
            return add(new ConfigValue<>(name, () -> defaultValue, raw -> {
                if (!(raw instanceof List<?> list) || !list.stream().allMatch(validator)) {
                    return null;
                }
                @SuppressWarnings("unchecked")
                List<? extends T> checked = (List<? extends T>) List.copyOf(list);
                return checked;
            }));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T owner = consumer.apply(this);
            return Pair.of(owner, build());
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sections);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String name;
        private final Supplier<T> defaultSupplier;
        private final Function<Object, T> converter;
        List<String> path;
        @Nullable
        String comment;
        @Nullable
        String translation;
        RestartType restart = RestartType.NONE;
        ModConfigSpec spec;

        ConfigValue(String name, Supplier<T> defaultSupplier, Function<Object, T> converter) {
            this.name = name;
            this.defaultSupplier = defaultSupplier;
            this.converter = converter;
        }

        @Nullable
        T convert(Object raw) {
            return converter.apply(raw);
        }

        Object stored(T value) {
            return value;
        }

        Object storedDefault() {
            return stored(getDefault());
        }

        public List<String> getPath() {
            return path;
        }

        @Nullable
        public String getTranslation() {
            return translation;
        }

        public RestartType restartType() {
            return restart;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /** The value as the file holds it, or the default when no file is loaded or the file's value is invalid. */
        public T getRaw() {
            if (spec == null || spec.config == null) {
                return getDefault();
            }
            Object raw = spec.config.get(path);
            T value = raw == null ? null : convert(raw);
            return value == null ? getDefault() : value;
        }

        /**
         * Before a config is loaded this falls back to the default through getRaw, unlike
         * NeoForge, which throws IllegalStateException when a value is read that early.
         */
        @Override
        public T get() {
            return getRaw();
        }

        public void set(T value) {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot set config value before the config is loaded: " + path);
            }
            spec.config.set(path, stored(value));
        }

        public void save() {
            spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements java.util.function.BooleanSupplier {
        BooleanValue(String name, boolean defaultValue) {
            super(name, () -> defaultValue, raw -> raw instanceof Boolean value ? value : null);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return get();
        }

        public boolean isFalse() {
            return !get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements java.util.function.IntSupplier {
        IntValue(String name, int defaultValue, int min, int max) {
            super(name, () -> defaultValue, raw -> raw instanceof Number number
                    && number.longValue() >= min && number.longValue() <= max ? number.intValue() : null);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements java.util.function.DoubleSupplier {
        DoubleValue(String name, double defaultValue, double min, double max) {
            super(name, () -> defaultValue, raw -> raw instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max ? number.doubleValue() : null);
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String name, E defaultValue) {
            super(name, () -> defaultValue, raw -> parse(defaultValue.getDeclaringClass(), raw));
        }

        @Nullable
        private static <E extends Enum<E>> E parse(Class<E> type, Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(String.valueOf(raw).toUpperCase(Locale.ROOT))) {
                    return constant;
                }
            }
            return null;
        }

        @Override
        Object stored(E value) {
            return value.name();
        }
    }
}
