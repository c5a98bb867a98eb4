// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.nbt;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input) {
            case EndTag end -> outOps.empty();
            case ByteTag tag -> outOps.createByte(tag.getAsByte());
            case ShortTag tag -> outOps.createShort(tag.getAsShort());
            case IntTag tag -> outOps.createInt(tag.getAsInt());
            case LongTag tag -> outOps.createLong(tag.getAsLong());
            case FloatTag tag -> outOps.createFloat(tag.getAsFloat());
            case DoubleTag tag -> outOps.createDouble(tag.getAsDouble());
            case StringTag tag -> outOps.createString(tag.getAsString());
            case ByteArrayTag tag -> outOps.createByteList(ByteBuffer.wrap(tag.getAsByteArray()));
            case IntArrayTag tag -> outOps.createIntList(Arrays.stream(tag.getAsIntArray()));
            case ListTag tag -> outOps.createList(tag.stream().map(element -> convertTo(outOps, element)));
            case CompoundTag tag -> outOps.createMap(tag.getAllKeys().stream()
                    .map(key -> Pair.of(outOps.createString(key), convertTo(outOps, tag.get(key)))));
            default -> throw new IllegalStateException("Unknown tag type: " + input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag tag ? DataResult.success(tag.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag tag ? DataResult.success(tag.getAsString()) : DataResult.error(() -> "Not a string");
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        // Only lists stream here, while the game also streams the elements of byte, int and long
        // array tags.
        return input instanceof ListTag tag ? DataResult.success(tag.stream()) : DataResult.error(() -> "Not a list");
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        // Every element goes into one ListTag, so mixed element kinds throw here, while the game
        // turns lists of bytes, ints or longs into array tags.
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        return input instanceof CompoundTag tag
                ? DataResult.success(tag.getAllKeys().stream().map(key -> Pair.of(createString(key), tag.get(key))))
                : DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(entry -> tag.put(entry.getFirst().getAsString(), entry.getSecond()));
        return tag;
    }

    @Override
    public DataResult<ByteBuffer> getByteBuffer(Tag input) {
        return input instanceof ByteArrayTag tag ? DataResult.success(ByteBuffer.wrap(tag.getAsByteArray()))
                : DynamicOps.super.getByteBuffer(input);
    }

    @Override
    public Tag createByteList(ByteBuffer input) {
        ByteBuffer bytes = input.duplicate();
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        return new ByteArrayTag(data);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
