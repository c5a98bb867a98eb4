package com.soldarel.content.awards;

import com.soldarel.content.pegboard.PegboardItem;

import javax.annotation.Nullable;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The certificate carries a self-contained snapshot of the granted advancement -- id, display text and
 * icon -- so it stays legible on its own without re-resolving the live advancement
 * ({@link AdvancementHolder}).
 * <p>
 * Oversized text is replaced by a truncated plain-text stand-in, and an oversized icon by the bare
 * item, so the stored data stays small.
 */
public final class AwardData {

    /** Longest accepted advancement id, in characters. */
    private static final int ID_MAX = 256;

    /**
     * Reads the advancement id stored on a certificate. Returns null for any other item, for a
     * blank id, for an id longer than ID_MAX, or for an id that does not parse.
     */
    @Nullable
    public static ResourceLocation id(ItemStack stack) {
        if (!stack.is(AwardContent.CERTIFICATE.get())) return null;
        String raw = PegboardItem.data(stack).getString("Advancement");
        // The stored id is item data and therefore untrusted.
        if (raw.isBlank() || raw.length() > ID_MAX) return null;
        return ResourceLocation.tryParse(raw);
    }

    /** A certificate for {@code advancement}, or {@link ItemStack#EMPTY} if it has no display. */
    public static ItemStack create(AdvancementHolder advancement, HolderLookup.Provider registries) {
        if (advancement.value().display().isEmpty()) return ItemStack.EMPTY;
        DisplayInfo display = advancement.value().display().get();

        ItemStack stack = new ItemStack(AwardContent.CERTIFICATE.get());
        CompoundTag tag = new CompoundTag();
        tag.putString("Advancement", advancement.id().toString());
        tag.putString("Title", snapshotText(display.getTitle(), registries));
        tag.putString("Description", snapshotText(display.getDescription(), registries));
        // The icon snapshot always holds a single item, whatever count the advancement's icon was
        // authored with.
        ItemStack icon = display.getIcon().copyWithCount(1);
        Tag sneaky = icon.saveOptional(registries);
        // The 32768-byte cap matches the one icon() applies when reading. An icon over it is
        // stored as a plain item of the same type without its components, so a written icon is
        // always readable.
        if (sneaky.sizeInBytes() > 32768) sneaky = new ItemStack(icon.getItem()).saveOptional(registries);
        tag.put("Icon", sneaky);
        PegboardItem.data(stack, tag);
        return stack;
    }

    /**
     * The JSON snapshotted onto the certificate: the authored text itself when it fits, otherwise a
     * plain-string stand-in truncated to 1024 characters.
     */
    private static String snapshotText(Component text, HolderLookup.Provider registries) {
        String json = Component.Serializer.toJson(text, registries);
        if (json.length() <= 8192) return json;
        String plain = text.getString();
        int keep = Math.min(1024, plain.length());
        // Never cut a surrogate pair. If character 1023 is a high surrogate, only 1023 characters
        // are kept. When the whole string is kept, no pair can be split.
        if (keep > 0 && keep < plain.length() && Character.isHighSurrogate(plain.charAt(keep - 1))) keep--;
        return Component.Serializer.toJson(Component.literal(plain.substring(0, keep) + "…"), registries);
    }

    /**
     * Returns an empty component for a missing key, JSON over 8192 characters, a null parse or a
     * parse failure.
     */
    private static Component text(ItemStack stack, HolderLookup.Provider registries, String key) {
        String json = PegboardItem.data(stack).getString(key);
        if (json.length() > 8192) return Component.empty(); // hostile-tag cap
        try {
            MutableComponent parsed = Component.Serializer.fromJson(json, registries);
            return parsed == null ? Component.empty() : parsed;
        } catch (RuntimeException ignored) {
            return Component.empty(); // hostile or corrupted tag json must not break the game
        }
    }

    public static Component title(ItemStack stack, HolderLookup.Provider registries) {
        return text(stack, registries, "Title");
    }

    public static Component description(ItemStack stack, HolderLookup.Provider registries) {
        return text(stack, registries, "Description");
    }

    /**
     * A missing "Icon" reads as an empty tag, which parses to EMPTY. Oversized or unparseable
     * icons also give EMPTY.
     */
    public static ItemStack icon(ItemStack stack, HolderLookup.Provider registries) {
        try {
            CompoundTag tag = PegboardItem.data(stack).getCompound("Icon");
            if (tag.sizeInBytes() > 32768) return ItemStack.EMPTY;
            return ItemStack.parseOptional(registries, tag);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private AwardData() {
    }
}
