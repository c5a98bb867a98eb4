// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one kind. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int getElementType() {
        return type;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        check(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        check(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return removed;
    }

    @Override
    public int size() {
        return list.size();
    }

    private void check(Tag tag) {
        if (tag.getId() == TAG_END) {
            throw new UnsupportedOperationException("Can't add an end tag to a list");
        }
        if (type == TAG_END) {
            type = tag.getId();
        } else if (type != tag.getId()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public String getString(int index) {
        if (index < 0 || index >= size()) {
            return "";
        }
        Tag tag = get(index);
        return tag instanceof StringTag ? tag.getAsString() : tag.toString();
    }

    /**
     * Any numeric element is read here, while the game's getInt gives 0 unless the element is an
     * int tag.
     */
    public int getInt(int index) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag tag ? tag.getAsInt() : 0;
    }

    /**
     * Any numeric element converts here, while the game gives 0.0 unless the element is a double
     * tag.
     */
    public double getDouble(int index) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag tag ? tag.getAsDouble() : 0.0;
    }

    /**
     * Any numeric element converts here, while the game gives 0.0 unless the element is a float
     * tag.
     */
    public float getFloat(int index) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag tag ? tag.getAsFloat() : 0.0F;
    }

    @Override
    public ListTag copy() {
        List<Tag> copies = new ArrayList<>();
        list.forEach(tag -> copies.add(tag.copy()));
        return new ListTag(copies, type);
    }

    @Override
    public String getAsString() {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            text.append(i == 0 ? "" : ",").append(list.get(i));
        }
        return text.append(']').toString();
    }

    @Override
    public int sizeInBytes() {
        return 37 + 4 * list.size() + list.stream().mapToInt(Tag::sizeInBytes).sum();
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(list.isEmpty() ? TAG_END : type);
        output.writeInt(list.size());
        for (Tag tag : list) {
            tag.write(output);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag tag && tag.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
