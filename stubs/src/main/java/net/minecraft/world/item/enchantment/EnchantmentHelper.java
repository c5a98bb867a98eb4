// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Reading and changing a stack's enchantments. Enchantment effects (extra damage, knockback, durability) are
 * the game's machinery: those methods hand their input back unchanged.
 */
public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    private static DataComponentType<ItemEnchantments> componentType(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> updater) {
        DataComponentType<ItemEnchantments> type = componentType(stack);
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(stack.getOrDefault(type, ItemEnchantments.EMPTY));
        updater.accept(mutable);
        ItemEnchantments updated = mutable.toImmutable();
        stack.set(type, updated);
        return updated;
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantmentLevel(enchantment);
    }

    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet().stream()
                .anyMatch(enchantment -> enchantment.value().effects().has(effect));
    }

    public static boolean hasTag(ItemStack stack, TagKey<Enchantment> tag) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet().stream()
                .anyMatch(enchantment -> enchantment.is(tag));
    }

    public static float modifyDamage(ServerLevel level, ItemStack tool, Entity target, DamageSource source, float damage) {
        return damage;
    }

    public static float modifyKnockback(ServerLevel level, ItemStack tool, Entity target, DamageSource source, float knockback) {
        return knockback;
    }

    public static int processDurabilityChange(ServerLevel level, ItemStack stack, int damage) {
        return damage;
    }

    /**
     * Both post-attack hooks do nothing here, whereas the game runs the enchantments' post-attack
     * effects.
     */
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {
    }

    public static void doPostAttackEffectsWithItemSource(ServerLevel level, Entity target, DamageSource source, ItemStack weapon) {
    }

    /** The level an enchanting table offers in a slot (0 to 2) with this many bookshelves; 0 for unenchantable items. */
    public static int getEnchantmentCost(RandomSource random, int slot, int bookshelves, ItemStack stack) {
        if (stack.getItem().getEnchantmentValue(stack) <= 0) {
            return 0;
        }
        int shelves = Math.min(bookshelves, 15);
        int base = random.nextInt(8) + 1 + (shelves >> 1) + random.nextInt(shelves + 1);
        return switch (slot) {
            case 0 -> Math.max(base / 3, 1);
            case 1 -> base * 2 / 3 + 1;
            default -> Math.max(base, shelves * 2);
        };
    }

    /** One enchantment, picked at random among those the stack takes whose cost range holds this level. */
    public static List<EnchantmentInstance> selectEnchantment(RandomSource random, ItemStack stack, int level,
            Stream<Holder<Enchantment>> candidates) {
        // This stub matches candidates against the given level as it is and picks one result
        // uniformly. The game first raises the level by the item's enchantability and a random
        // spread, picks by each enchantment's weight, and may add further compatible enchantments.
        boolean book = stack.is(Items.BOOK);
        List<EnchantmentInstance> available = new ArrayList<>();
        candidates.filter(enchantment -> book || enchantment.value().isPrimaryItem(stack)).forEach(enchantment -> {
            for (int lvl = enchantment.value().getMaxLevel(); lvl >= 1; lvl--) {
                if (level >= enchantment.value().getMinCost(lvl) && level <= enchantment.value().getMaxCost(lvl)) {
                    available.add(new EnchantmentInstance(enchantment, lvl));
                    break;
                }
            }
        });
        List<EnchantmentInstance> chosen = new ArrayList<>();
        if (!available.isEmpty()) {
            chosen.add(available.get(random.nextInt(available.size())));
        }
        return chosen;
    }
}
