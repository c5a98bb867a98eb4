/*
 * Stores a bead artwork as a decoration in an equipment item's custom data under KEY, together
 * with a Pose that places it. attach checks the connector, base item, pose and artwork value, then
 * copies the artwork's width, height and pixels into a versioned compound on a single-count copy
 * of the base. The overload taking registries also embeds the serialized artwork item. reposition
 * rewrites only the pose fields, artwork rebuilds a detached artwork item, and detach removes the
 * compound. pose reads the stored fields back and falls back to defaults whenever any field is out
 * of range. Failed checks return ItemStack.EMPTY.
 */
package com.soldarel.content.pegboard;

import com.soldarel.Soldarel;
import com.soldarel.PegbeadConfig;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;

/** Custom-data contract and bounded pose for a removable bead decoration. */
public final class BeadDecoration {
    public static final String KEY = "SoldarelBeadDecoration";
    /**
     * Item tag that admits an item as decoratable; it is one of several alternatives checked in
     * equipment.
     */
    public static final TagKey<Item> EQUIPMENT = TagKey.create(Registries.ITEM, Soldarel.id("bead_decoratable"));

    /**
     * Placement of the decoration: a scale, an offset, three rotation values, an anchor index, and
     * a start point with its own coordinates.
     */
    public record Pose(
            float scale,
            float x,
            float y,
            float z,
            float rx,
            float ry,
            float rz,
            int anchor,
            float startX,
            float startY,
            float startZ) {

        /**
         * Shorter form that puts the start point at (0, 5.6, 0), the same StartY that pose() uses
         * when the field is absent.
         */
        public Pose(
                final float scale,
                final float x,
                final float y,
                final float z,
                final float rx,
                final float ry,
                final float rz,
                final int anchor) {
            this(scale, x, y, z, rx, ry, rz, anchor, 0f, 5.6f, 0f);
        }

        public boolean valid() {
            // Rejects NaN and infinities. Scale must lie in [0.05, 2], every coordinate within
            // ±32, every rotation within ±180, and anchor in 0..6; for example, a scale of 0 read
            // from a missing tag fails.
            return Float.isFinite(scale)
                    && scale >= 0.05f
                    && scale <= 2f
                    && position(x)
                    && position(y)
                    && position(z)
                    && position(startX)
                    && position(startY)
                    && position(startZ)
                    && angle(rx)
                    && angle(ry)
                    && angle(rz)
                    && anchor >= 0
                    && anchor <= 6;
        }

        private static boolean position(final float value) {
            return Float.isFinite(value) && Math.abs(value) <= 32f;
        }

        private static boolean angle(final float value) {
            return Float.isFinite(value) && Math.abs(value) <= 180f;
        }
    }

    public interface Editor {
        void soldarel$edit(Pose pose, int selected);
    }

    /**
     * Picks the anchor by item kind: backpacks 2, head armour 0, leg and foot armour 5, other
     * armour 1, elytra 2, anything else 1. Scale is 0.3 with zero offset and rotation.
     */
    public static Pose defaults(final ItemStack stack) {
        final int anchor;
        // Backpacks are checked first, so a backpack that is also an ArmorItem still gets anchor
        // 2.
        if (backpack(stack)) anchor = 2;
        else if (stack.getItem() instanceof ArmorItem armor) {
            anchor = switch (armor.getEquipmentSlot()) {
                case HEAD -> 0;
                case LEGS, FEET -> 5;
                default -> 1;
            };
        } else if (stack.is(Items.ELYTRA)) anchor = 2;
        else anchor = 1;
        return new Pose(0.3f, 0f, 0f, 0f, 0f, 0f, 0f, anchor);
    }

    /** Recognises the common backpack item classes by name, without making either mod required. */
    public static boolean backpack(final ItemStack stack) {
        return travelersBackpack(stack) || sophisticatedBackpack(stack);
    }

    public static boolean sophisticatedBackpack(final ItemStack stack) {
        return subclass(stack, "net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem");
    }

    public static boolean travelersBackpack(final ItemStack stack) {
        return subclass(stack, "com.tiviacz.travelersbackpack.items.TravelersBackpackItem");
    }

    private static boolean subclass(final ItemStack stack, final String expected) {
        // Compares fully qualified names up the superclass chain, so subclasses match too; the
        // loop ends after Object, whose superclass is null.
        Class<?> type = stack.getItem().getClass();
        while (type != null) {
            if (type.getName().equals(expected)) return true;
            type = type.getSuperclass();
        }
        return false;
    }

    public static boolean equipment(final ItemStack stack) {
        // Any single criterion is enough, but an empty stack never qualifies.
        return !stack.isEmpty()
                && (PegbeadConfig.allows(stack)
                        || stack.is(EQUIPMENT)
                        || stack.isDamageableItem()
                        || stack.has(DataComponents.TOOL)
                        || stack.getItem() instanceof ArmorItem
                        || stack.getItem() instanceof ProjectileWeaponItem
                        || stack.is(ItemTags.SWORDS)
                        || backpack(stack));
    }

    public static CompoundTag data(final ItemStack stack) {
        // Returns the decoration compound, or an empty compound when the key is absent.
        return PegboardItem.data(stack).getCompound(KEY);
    }

    public static boolean has(final ItemStack stack) {
        // Requires the entry to be a compound, so a non-compound value under KEY does not count as
        // a decoration.
        return PegboardItem.data(stack).contains(KEY, Tag.TAG_COMPOUND);
    }

    public static Pose pose(final ItemStack stack) {
        final CompoundTag tag = data(stack);
        // Absent fields read as 0. A missing Scale therefore fails validation and brings back the
        // defaults. StartY gets 5.6 explicitly because 0 is valid but is not the default.
        final Pose pose = new Pose(
                tag.getFloat("Scale"),
                tag.getFloat("X"),
                tag.getFloat("Y"),
                tag.getFloat("Z"),
                tag.getFloat("RX"),
                tag.getFloat("RY"),
                tag.getFloat("RZ"),
                tag.getInt("Anchor"),
                tag.getFloat("StartX"),
                tag.contains("StartY") ? tag.getFloat("StartY") : 5.6f,
                tag.getFloat("StartZ"));
        return pose.valid() ? pose : defaults(stack);
    }

    public static ItemStack attach(final ItemStack base, final ItemStack artwork, final Pose pose) {
        return attach(base, artwork, pose, new ItemStack(Items.CHAIN));
    }

    public static ItemStack attach(
            final ItemStack base,
            final ItemStack artwork,
            final Pose pose,
            final ItemStack connector) {
        // Fails with EMPTY before touching data if the connector, base item or pose is rejected,
        // or the artwork has no positive value.
        if (!BeadSmithingRecipe.connector(connector) || !equipment(base) || !pose.valid()
                || PegboardVillagers.artworkValue(artwork) <= 0) return ItemStack.EMPTY;
        final CompoundTag source = PegboardItem.data(artwork);
        // Artwork without Width or Height falls back to its square "Size"; for example, Size 16
        // means 16 × 16 and needs 256 pixels.
        final int width = source.contains("Width") ? source.getInt("Width") : source.getInt("Size");
        final int height = source.contains("Height") ? source.getInt("Height") : source.getInt("Size");
        final int[] pixels = PegboardData.pixels(source);
        // The pixel count must equal width times height exactly, so ragged or truncated data is
        // refused.
        if (!BeadArtworkPattern.valid(width, height) || pixels.length != width * height) return ItemStack.EMPTY;
        final CompoundTag tag = new CompoundTag();
        tag.putInt("Version", 2);
        tag.putInt("Width", width);
        tag.putInt("Height", height);
        tag.putIntArray("Pixels", pixels);
        tag.putFloat("Scale", pose.scale());
        tag.putFloat("X", pose.x());
        tag.putFloat("Y", pose.y());
        tag.putFloat("Z", pose.z());
        tag.putFloat("RX", pose.rx());
        tag.putFloat("RY", pose.ry());
        tag.putFloat("RZ", pose.rz());
        tag.putInt("Anchor", pose.anchor());
        tag.putFloat("StartX", pose.startX());
        tag.putFloat("StartY", pose.startY());
        tag.putFloat("StartZ", pose.startZ());
        // Lead and string are named explicitly, and any other accepted connector is stored as
        // "chain".
        tag.putString("Connector", connector.is(Items.LEAD) ? "lead"
                : connector.is(Items.STRING) ? "string" : "chain");

        // Works on a single-count copy of the base and writes the custom data back onto it.
        final ItemStack result = base.copyWithCount(1);
        final CompoundTag customData = PegboardItem.data(result);
        customData.put(KEY, tag);
        PegboardItem.data(result, customData);
        return result;
    }

    /**
     * Attaches decoration data and also keeps a serialized copy of the source artwork item, so detaching
     * can return it unchanged.
     */
    public static ItemStack attach(
            final ItemStack base,
            final ItemStack artwork,
            final Pose pose,
            final ItemStack connector,
            final net.minecraft.core.HolderLookup.Provider registries) {
        final ItemStack result = attach(base, artwork, pose, connector);
        if (!result.isEmpty()) {
            final CompoundTag customData = PegboardItem.data(result);
            // Adds the artwork to the decoration compound already on the result, as a single-count
            // copy, then stores the whole custom data again.
            customData.getCompound(KEY).put("Artwork", artwork.copyWithCount(1).save(registries));
            PegboardItem.data(result, customData);
        }
        return result;
    }

    public static ItemStack reposition(final ItemStack base, final Pose pose) {
        // Works only on an already decorated item and changes just the pose fields, leaving
        // pixels, connector and any embedded artwork untouched.
        if (!has(base) || pose == null || !pose.valid()) return ItemStack.EMPTY;
        final ItemStack result = base.copyWithCount(1);
        final CompoundTag customData = PegboardItem.data(result);
        final CompoundTag tag = customData.getCompound(KEY);
        tag.putFloat("Scale", pose.scale());
        tag.putFloat("X", pose.x());
        tag.putFloat("Y", pose.y());
        tag.putFloat("Z", pose.z());
        tag.putFloat("RX", pose.rx());
        tag.putFloat("RY", pose.ry());
        tag.putFloat("RZ", pose.rz());
        tag.putInt("Anchor", pose.anchor());
        tag.putFloat("StartX", pose.startX());
        tag.putFloat("StartY", pose.startY());
        tag.putFloat("StartZ", pose.startZ());
        PegboardItem.data(result, customData);
        return result;
    }

    /** Reconstructs the detached artwork carrier, preferring the original serialized source when present. */
    public static ItemStack artwork(final ItemStack base, final net.minecraft.core.HolderLookup.Provider registries) {
        final CompoundTag decoration = data(base);
        // The embedded artwork is used only if it parses as the artwork item with a positive
        // value. Otherwise a new item is rebuilt from the stored pixels.
        if (decoration.contains("Artwork", Tag.TAG_COMPOUND)) {
            final ItemStack original = ItemStack.parseOptional(registries, decoration.getCompound("Artwork"));
            if (original.is(PegboardContent.ARTWORK.get())
                    && PegboardVillagers.artworkValue(original) > 0) return original.copyWithCount(1);
        }

        final int width = decoration.getInt("Width");
        final int height = decoration.getInt("Height");
        final int[] pixels = decoration.getIntArray("Pixels");
        if (!BeadArtworkPattern.valid(width, height) || pixels.length != width * height) return ItemStack.EMPTY;

        final ItemStack result = new ItemStack(PegboardContent.ARTWORK.get());
        final CompoundTag tag = new CompoundTag();
        tag.putInt("Width", width);
        tag.putInt("Height", height);
        // Size is the larger side, for example 20 for a 20 × 12 artwork.
        tag.putInt("Size", Math.max(width, height));
        tag.putIntArray("Pixels", pixels);
        PegboardItem.data(result, tag);
        // The rebuilt item is returned only if it is valued above zero.
        return PegboardVillagers.artworkValue(result) > 0 ? result : ItemStack.EMPTY;
    }

    public static ItemStack detach(final ItemStack base) {
        if (!has(base)) return ItemStack.EMPTY;
        final ItemStack result = base.copyWithCount(1);
        final CompoundTag customData = PegboardItem.data(result);
        customData.remove(KEY);
        // If nothing else remains, the custom data component is removed rather than left empty.
        if (customData.isEmpty()) result.remove(DataComponents.CUSTOM_DATA);
        else PegboardItem.data(result, customData);
        return result;
    }

    public static int fingerprint(final SmithingMenu menu, final HolderLookup.Provider registries) {
        // Combines the serialized contents of slots 0 to 2 with the usual 17/31 hash pattern, so
        // the value reflects all three slots at once.
        int hash = 17;
        for (int i = 0; i < 3; i++) {
            hash = 31 * hash + menu.getSlot(i).getItem().saveOptional(registries).hashCode();
        }
        return hash;
    }

    private BeadDecoration() {}
}
