// Stand-in for DataFixerUpper (not the real library): only what soldarel calls.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

/** How to build and read one format's values (NBT here): numbers, strings, lists and maps. */
public interface DynamicOps<T> {
    T empty();

    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    T createNumeric(Number value);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    DataResult<String> getStringValue(T input);

    T createString(String value);

    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T createMap(Stream<Pair<T, T>> map);

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getStream(input).flatMap(stream -> {
            Object[] values = stream.toArray();
            ByteBuffer buffer = ByteBuffer.allocate(values.length);
            for (Object value : values) {
                @SuppressWarnings("unchecked")
                DataResult<Number> number = getNumberValue((T) value);
                if (number.isError()) {
                    return DataResult.error(() -> "Not a byte list: " + input);
                }
                buffer.put(number.getOrThrow().byteValue());
            }
            return DataResult.success(buffer.flip());
        });
    }

    default T createByteList(ByteBuffer input) {
        ByteBuffer bytes = input.duplicate();
        return createList(Stream.generate(bytes::get).limit(bytes.remaining()).map(this::createByte));
    }

    default T createIntList(IntStream input) {
        return createList(input.mapToObj(this::createInt));
    }

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    /** The value under a key of a map. */
    default DataResult<T> get(T input, String key) {
        return getMapValues(input).flatMap(entries -> entries
                .filter(entry -> getStringValue(entry.getFirst()).result().filter(key::equals).isPresent())
                .findFirst().<DataResult<T>>map(entry -> DataResult.success(entry.getSecond()))
                .orElseGet(() -> DataResult.error(() -> "No key " + key + " in " + input)));
    }

    /** A copy of the map (or a new map, if the input is empty) with the key set. */
    default T set(T input, String key, T value) {
        // A non-map input is read as an empty map, so the result is a new one-key map, while the
        // library's set returns a non-map input unchanged.
        Stream<Pair<T, T>> entries = getMapValues(input).result().orElseGet(Stream::empty)
                .filter(entry -> !getStringValue(entry.getFirst()).result().filter(key::equals).isPresent());
        return createMap(Stream.concat(entries, Stream.of(Pair.of(createString(key), value))));
    }
}
