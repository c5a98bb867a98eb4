// Stand-in for DataFixerUpper (not the real library): only what soldarel calls.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.datafixers.util.Pair;

/** Turns a value into a format's value (encode) and back (decode), through the format's {@link DynamicOps}. */
public interface Codec<A> {
    Codec<Boolean> BOOL = primitive(DynamicOps::getBooleanValue, (ops, value) -> ops.createBoolean(value));
    Codec<Integer> INT = primitive((ops, input) -> ops.getNumberValue(input).map(Number::intValue), DynamicOps::createInt);
    Codec<Long> LONG = primitive((ops, input) -> ops.getNumberValue(input).map(Number::longValue), DynamicOps::createLong);
    Codec<Float> FLOAT = primitive((ops, input) -> ops.getNumberValue(input).map(Number::floatValue), DynamicOps::createFloat);
    Codec<Double> DOUBLE = primitive((ops, input) -> ops.getNumberValue(input).map(Number::doubleValue), DynamicOps::createDouble);
    Codec<String> STRING = primitive(DynamicOps::getStringValue, DynamicOps::createString);
    Codec<ByteBuffer> BYTE_BUFFER = primitive(DynamicOps::getByteBuffer, DynamicOps::createByteList);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, null, false);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this, defaultValue, true);
    }

    default Codec<List<A>> listOf() {
        return listOf(0, Integer.MAX_VALUE);
    }

    default Codec<List<A>> listOf(int minSize, int maxSize) {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> encoded = new ArrayList<>();
                for (A value : input) {
                    DataResult<T> result = element.encodeStart(ops, value);
                    // Encoding stops at the first bad element.
                    if (result.isError()) {
                        return result;
                    }
                    encoded.add(result.getOrThrow());
                }
                // The prefix is ignored and a new list is returned, while the library builds the
                // list onto the prefix.
                return DataResult.success(ops.createList(encoded.stream()));
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    for (T entry : stream.toList()) {
                        DataResult<A> result = element.parse(ops, entry);
                        // Decoding stops at the first bad element and keeps only its error, while
                        // the library's list codec goes on through the rest and keeps a partial
                        // result.
                        if (result.isError()) {
                            return result.map(value -> null);
                        }
                        values.add(result.getOrThrow());
                    }
                    return values.size() < minSize || values.size() > maxSize
                            ? DataResult.error(() -> "List size " + values.size() + " outside of [" + minSize + ":" + maxSize + "]")
                            : DataResult.success(Pair.of(List.copyOf(values), input));
                });
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(value -> base.encode(value, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return base.decode(ops, input).flatMap(pair -> to.apply(pair.getFirst()).map(value -> Pair.of((S) value, pair.getSecond())));
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    private static <V> Codec<V> primitive(BiFunction<DynamicOps<Object>, Object, DataResult<V>> read,
            BiFunction<DynamicOps<Object>, V, Object> write) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(V input, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored and the value is returned alone, while the library merges
                // the value into the prefix.
                return DataResult.success((T) write.apply((DynamicOps<Object>) ops, input));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<Pair<V, T>> decode(DynamicOps<T> ops, T input) {
                // The pair's second part is the whole input, while the library's primitive codecs
                // give ops.empty() as what remains.
                return read.apply((DynamicOps<Object>) ops, input).map(value -> Pair.of(value, input));
            }
        };
    }
}
