package com.soldarel.content.projector;

import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * The portable projector's data component: the device token, the installed rune and up to two upgrades, and the
 * running session (Active, Dimension, Owner, Self, ExpireAt, ActiveScale, ActiveRealistic).
 */
public final class PortableProjectorData {
    /**
     * 262,144 bytes is 256 KiB, the upper bound on the whole component tag's size.
     */
    public static final int MAX_BYTES = 262_144;
    public static final int MAX_UPGRADES = 2;
    /**
     * Wire codec for the component. A null tag read from the buffer becomes an empty one.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompoundTag> STREAM_CODEC = StreamCodec.of(
        (buffer, tag) -> buffer.writeNbt(tag),
        buffer -> {
            CompoundTag tag = buffer.readNbt();
            return tag == null ? new CompoundTag() : tag;
        });
    /**
     * Keys cleared together when a session ends. This includes Owner, which owner() sets
     * separately.
     */
    private static final String[] SESSION = {"Active", "Dimension", "Owner", "Self", "ExpireAt", "ActiveScale", "ActiveRealistic"};

    /** A copy of the component, empty when the device has none. */
    public static CompoundTag view(ItemStack device) {
        // Callers get a copy, so edits reach the device only through device.set.
        CompoundTag tag = device.get(ProjectorContent.PORTABLE_DATA.get());
        return tag == null ? new CompoundTag() : tag.copy();
    }

    /** A copy of the component as it is, null when the device has none. */
    @Nullable
    public static CompoundTag data(ItemStack device) {
        CompoundTag tag = device.get(ProjectorContent.PORTABLE_DATA.get());
        return tag == null ? null : tag.copy();
    }

    @Nullable
    public static UUID token(ItemStack device) {
        CompoundTag tag = device.get(ProjectorContent.PORTABLE_DATA.get());
        return tag != null && tag.hasUUID("Token") ? tag.getUUID("Token") : null;
    }

    /** The device's token, given one first if it had none. */
    public static UUID ensureToken(ItemStack device) {
        UUID token = token(device);
        // A stack that is not a portable projector gets a new random token on every call, and
        // nothing is stored on it.
        if (token != null || !device.is(ProjectorContent.PORTABLE.get())) {
            return token != null ? token : UUID.randomUUID();
        }
        CompoundTag tag = view(device);
        token = UUID.randomUUID();
        tag.putUUID("Token", token);
        device.set(ProjectorContent.PORTABLE_DATA.get(), tag);
        return token;
    }

    public static ItemStack rune(ItemStack device, HolderLookup.Provider registries) {
        CompoundTag tag = view(device);
        return tag.contains("Rune", Tag.TAG_COMPOUND) ? ItemStack.parseOptional(registries, tag.getCompound("Rune")) : ItemStack.EMPTY;
    }

    public static List<ItemStack> upgrades(ItemStack device, HolderLookup.Provider registries) {
        List<ItemStack> result = new ArrayList<>();
        ListTag saved = view(device).getList("Upgrades", Tag.TAG_COMPOUND);
        // Reads at most MAX_UPGRADES entries. Entries that are not upgrade items are skipped and
        // do not count toward the limit.
        for (int i = 0; i < saved.size() && result.size() < MAX_UPGRADES; i++) {
            ItemStack stack = ItemStack.parseOptional(registries, saved.getCompound(i));
            if (stack.getItem() instanceof ProjectorUpgradeItem) {
                result.add(stack);
            }
        }
        return result;
    }

    /** The cast options that the installed upgrades give, as on the monster projector. */
    public static ProjectionOptions options(ItemStack device, HolderLookup.Provider registries) {
        boolean realistic = false, exhibit = false, complete = false, loop = false;
        int temporary = 0, scale = 100;
        for (ItemStack stack : upgrades(device, registries)) {
            // The cast holds because upgrades() keeps only ProjectorUpgradeItem stacks.
            ProjectorUpgradeItem upgrade = (ProjectorUpgradeItem) stack.getItem();
            // If two upgrades of one kind were present, the later one would win for TEMPORARY and
            // SCALE. SELF adds no option; self() reports it.
            switch (upgrade.kind()) {
                case REALISTIC -> realistic = true;
                case EXHIBIT -> exhibit = true;
                case COMPLETE -> complete = true;
                case TEMPORARY -> temporary = upgrade.lifetimeTicks(stack);
                case SCALE -> scale = upgrade.scalePercent(stack);
                case LOOP -> loop = true;
                case SELF -> {
                }
            }
        }
        return new ProjectionOptions(realistic, exhibit, temporary, complete, scale, loop);
    }

    /** Whether the SELF upgrade is installed: the holder takes the projected look instead of casting a mob. */
    public static boolean self(ItemStack device, HolderLookup.Provider registries) {
        return upgrades(device, registries).stream()
            .anyMatch(stack -> ((ProjectorUpgradeItem) stack.getItem()).kind() == ProjectorUpgradeItem.Kind.SELF);
    }

    /** Whether the device may hold this rune (empty or inscribed) and these upgrades (at most two, no kind twice). */
    public static boolean canWrite(ItemStack device, ItemStack rune, List<ItemStack> upgrades, HolderLookup.Provider registries) {
        return contents(device, rune, upgrades, registries) != null;
    }

    /** Stores the rune and upgrades in the device; false, with the device unchanged, when it may not hold them. */
    public static boolean write(ItemStack device, ItemStack rune, List<ItemStack> upgrades, HolderLookup.Provider registries) {
        CompoundTag tag = contents(device, rune, upgrades, registries);
        if (tag == null) {
            return false;
        }
        device.set(ProjectorContent.PORTABLE_DATA.get(), tag);
        return true;
    }

    @Nullable
    private static CompoundTag contents(ItemStack device, ItemStack rune, List<ItemStack> upgrades, HolderLookup.Provider registries) {
        // && binds tighter than ||. This rejects a device that is not a portable projector, or a
        // non-empty rune that is not filled.
        if (!device.is(ProjectorContent.PORTABLE.get()) || !rune.isEmpty() && !RuneData.isFilled(rune)) {
            return null;
        }
        ListTag saved = new ListTag();
        List<ItemStack> installed = new ArrayList<>();
        for (ItemStack stack : upgrades) {
            // Empty slots are skipped and do not count toward the two-upgrade limit.
            if (stack.isEmpty()) {
                continue;
            }
            // Duplicates are judged by item alone, so two upgrades of the same item are rejected
            // even with different settings.
            if (!(stack.getItem() instanceof ProjectorUpgradeItem) || installed.size() >= MAX_UPGRADES
                || installed.stream().anyMatch(other -> other.is(stack.getItem()))) {
                return null;
            }
            installed.add(stack);
            saved.add(stack.copyWithCount(1).save(registries));
        }
        // Builds on the existing tag, so the token and any running-session keys survive a rewrite.
        CompoundTag tag = view(device);
        if (rune.isEmpty()) {
            tag.remove("Rune");
        } else {
            tag.put("Rune", rune.copyWithCount(1).save(registries));
        }
        tag.put("Upgrades", saved);
        // The size test runs on the finished tag. Over the limit, null is returned and the device
        // is left unchanged.
        return bounded(tag, MAX_BYTES) ? tag : null;
    }

    /** Records the running session, or clears it (and the owner) when {@code active} is null. */
    public static boolean state(ItemStack device, @Nullable UUID active, String dimension, boolean self, long expireAt,
        int scalePercent, boolean realistic) {
        if (!device.is(ProjectorContent.PORTABLE.get())) {
            return false;
        }
        CompoundTag tag = view(device);
        // A null active ignores every other argument and removes all SESSION keys, Owner included.
        if (active == null) {
            for (String key : SESSION) {
                tag.remove(key);
            }
        } else {
            // Owner is not written here; owner() sets it.
            tag.putUUID("Active", active);
            tag.putString("Dimension", dimension);
            tag.putBoolean("Self", self);
            tag.putLong("ExpireAt", expireAt);
            tag.putInt("ActiveScale", scalePercent);
            tag.putBoolean("ActiveRealistic", realistic);
        }
        device.set(ProjectorContent.PORTABLE_DATA.get(), tag);
        return true;
    }

    public static boolean owner(ItemStack device, UUID owner) {
        if (!device.is(ProjectorContent.PORTABLE.get())) {
            return false;
        }
        CompoundTag tag = view(device);
        tag.putUUID("Owner", owner);
        device.set(ProjectorContent.PORTABLE_DATA.get(), tag);
        return true;
    }

    public static boolean bounded(CompoundTag tag, int maxBytes) {
        return tag.sizeInBytes() <= maxBytes;
    }

    /** Codec check for the stored component. */
    public static DataResult<CompoundTag> validate(CompoundTag tag) {
        return bounded(tag, MAX_BYTES) ? DataResult.success(tag)
            : DataResult.error(() -> "Portable projector data over " + MAX_BYTES + " bytes");
    }

    private PortableProjectorData() {
    }
}
