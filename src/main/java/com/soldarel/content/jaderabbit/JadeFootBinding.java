package com.soldarel.content.jaderabbit;

import com.soldarel.Soldarel;
import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Extra durability a jade foot lends to a tool, stored as a data component on the tool. */
public final class JadeFootBinding {
    /**
     * Stored durability never exceeds this. The codec only accepts 1 to CAPACITY, so zero is never
     * saved and an unbound tool has no component at all.
     */
    public static final int CAPACITY = 1_200;
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> DURABILITY =
            Soldarel.DATA_COMPONENTS.register("jade_foot_durability", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(1, CAPACITY)).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    private JadeFootBinding() { }
    public static void init() { }

    public static int remaining(ItemStack stack) {
        // A tool without the component reads as 0, which is how callers tell that it is unbound.
        return Math.clamp(stack.getOrDefault(DURABILITY.get(), 0), 0, CAPACITY);
    }

    public static boolean tool(ItemStack stack) {
        return !stack.isEmpty() && stack.getMaxDamage() > 0 && !stack.is(JadeRelics.JADE_FOOT.get())
                && !(stack.getItem() instanceof ArmorItem);
    }

    /** Returns a copy of an unbound tool carrying the foot's remaining durability, or empty. */
    public static ItemStack attach(ItemStack tool, ItemStack foot) {
        // Each point of damage on the foot lowers what it can lend. A foot with 200 damage lends
        // 1000; one with 1200 or more lends nothing.
        int capacity = CAPACITY - foot.getDamageValue();
        // Only unbound tools qualify, so bindings never stack on one tool.
        if (!tool(tool) || remaining(tool) > 0 || !foot.is(JadeRelics.JADE_FOOT.get()) || capacity <= 0) return ItemStack.EMPTY;
        // The inputs are left untouched and the result is a single item.
        ItemStack result = tool.copyWithCount(1);
        result.set(DURABILITY.get(), Math.min(CAPACITY, capacity));
        return result;
    }

    /**
     * Takes damage from the stored durability first and returns what is left over; the binding
     * is removed with a sound once it is used up.
     */
    public static int absorb(ItemStack stack, int damage, ServerLevel level, LivingEntity wearer) {
        // Without a server level nothing is absorbed.
        if (level == null) return damage;
        int remaining = remaining(stack);
        if (damage <= 0 || remaining == 0) return damage;
        int used = Math.min(remaining, damage);
        // The component is removed instead of being set to 0, because 0 is outside the codec
        // range. With 50 stored and 80 damage, the binding goes and 30 is returned.
        if (used == remaining) {
            stack.remove(DURABILITY.get());
            if (wearer != null) level.playSound(null, wearer.getX(), wearer.getY(), wearer.getZ(),
                    SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.8f, 1.2f);
        } else {
            stack.set(DURABILITY.get(), remaining - used);
        }
        return damage - used;
    }

}
