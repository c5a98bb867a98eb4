// Stand-in for DataFixerUpper (not the real library): only what soldarel calls.
package com.mojang.serialization;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Reads and writes a value as fields of a map. */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    /** Adds the value's fields to the map given and returns the new map. */
    public abstract <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map);

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) {
                return DataResult.success(map);
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec, @Nullable A defaultValue, boolean optional) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                DataResult<T> value = ops.get(input, name);
                if (value.isError()) {
                    return optional ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name + " in " + input);
                }
                return codec.parse(ops, value.getOrThrow());
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) {
                if (optional && input.equals(defaultValue)) {
                    return DataResult.success(map);
                }
                return codec.encodeStart(ops, input).map(value -> ops.set(map, name, value));
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> base = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, T input) {
                return base.decode(ops, input).map(to);
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T map) {
                return base.encode(from.apply(input), ops, map);
            }
        };
    }

    public Codec<A> codec() {
        MapCodec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored and the fields go into a new empty map, while the
                // library's codec merges the fields into the prefix.
                return base.encode(input, ops, ops.emptyMap());
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return base.decode(ops, input).map(value -> Pair.of(value, input));
            }
        };
    }
}
