// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Binary NBT: a compound written with an empty root name, or any tag as the network sends it (no name). */
public class NbtIo {
    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        tag.write(output);
    }

    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        return readPayload(input.readByte(), input, accounter);
    }

    private static Tag readPayload(byte id, DataInput input, NbtAccounter accounter) throws IOException {
        // Every tag is charged a flat 8 bytes here, while the game charges each type its own size,
        // such as 48 for a compound or 36 plus 2 per char for a string, and also stops nesting
        // deeper than 512.
        accounter.accountBytes(8);
        switch (id) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING:
                String text = input.readUTF();
                accounter.accountBytes(2L * text.length());
                return StringTag.valueOf(text);
            case Tag.TAG_BYTE_ARRAY: {
                // The array is allocated from the read length before the quota is charged, while
                // the game charges first.
                byte[] bytes = new byte[input.readInt()];
                accounter.accountBytes(bytes.length);
                input.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case Tag.TAG_INT_ARRAY: {
                int length = input.readInt();
                accounter.accountBytes(4L * length);
                int[] ints = new int[length];
                for (int i = 0; i < length; i++) {
                    ints[i] = input.readInt();
                }
                return new IntArrayTag(ints);
            }
            case Tag.TAG_LIST: {
                byte type = input.readByte();
                int length = input.readInt();
                List<Tag> list = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    list.add(readPayload(type, input, accounter));
                }
                return new ListTag(list, length == 0 ? Tag.TAG_END : type);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> tags = new LinkedHashMap<>();
                for (byte type = input.readByte(); type != Tag.TAG_END; type = input.readByte()) {
                    String key = input.readUTF();
                    tags.put(key, readPayload(type, input, accounter));
                }
                return new CompoundTag(tags);
            }
            default:
                throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
