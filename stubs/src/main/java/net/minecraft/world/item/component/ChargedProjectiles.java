// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** The projectiles a crossbow holds; the stacks are copied in and out. */
public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());
    public static final Codec<ChargedProjectiles> CODEC = ItemStack.CODEC.listOf().xmap(ChargedProjectiles::of, projectiles -> projectiles.items);
    public static final StreamCodec<RegistryFriendlyByteBuf, ChargedProjectiles> STREAM_CODEC = StreamCodec.of((buf, projectiles) -> {
        buf.writeVarInt(projectiles.items.size());
        projectiles.items.forEach(stack -> ItemStack.STREAM_CODEC.encode(buf, stack));
    }, buf -> {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = buf.readVarInt(); i > 0; i--) {
            stacks.add(ItemStack.STREAM_CODEC.decode(buf));
        }
        return new ChargedProjectiles(stacks);
    });
    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) {
        this.items = items;
    }

    public static ChargedProjectiles of(List<ItemStack> stacks) {
        return new ChargedProjectiles(stacks.stream().map(ItemStack::copy).toList());
    }

    public List<ItemStack> getItems() {
        List<ItemStack> copies = new ArrayList<>();
        items.forEach(stack -> copies.add(stack.copy()));
        return copies;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChargedProjectiles that) || that.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), that.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only the count is hashed, where the game hashes the stacks themselves; equal values
        // still get equal hashes, since equality needs equal sizes.
        return items.size();
    }
}
