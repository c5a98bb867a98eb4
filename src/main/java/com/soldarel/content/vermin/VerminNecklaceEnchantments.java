/*
 * Decides which enchantments the vermin necklace accepts and reads the effective level of one of
 * them for a wearer. level takes the larger of the enchantment on a necklace worn in the chest
 * slot and the level from VerminNecklaceContent.curiosLevel, so a necklace in either place counts.
 * The three short methods only fix the key.
 */
package com.soldarel.content.vermin;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public final class VerminNecklaceEnchantments {
    private VerminNecklaceEnchantments() { }

    /**
     * Efficiency, Fortune and Impaling are the enchantments the item adds on top of what its armor
     * base class allows.
     */
    public static boolean supports(Holder<Enchantment> enchantment) {
        return enchantment.is(Enchantments.EFFICIENCY)
                || enchantment.is(Enchantments.FORTUNE)
                || enchantment.is(Enchantments.IMPALING);
    }

    public static int level(LivingEntity entity, ResourceKey<Enchantment> key) {
        Optional<Holder.Reference<Enchantment>> enchantment = entity.registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getHolder(key);
        // An enchantment key missing from this world's registry yields level 0.
        if (enchantment.isEmpty()) return 0;

        ItemStack slot = entity.getItemBySlot(EquipmentSlot.CHEST);
        // A chest item that is not a necklace contributes 0, so an ordinary chestplate's
        // enchantments are ignored; e.g. necklace Fortune 2 with a curios level of 3 returns 3.
        int vanilla = VerminNecklaceContent.isNecklace(slot) ? slot.getEnchantmentLevel(enchantment.get()) : 0;
        return Math.max(vanilla, VerminNecklaceContent.curiosLevel(entity, enchantment.get()));
    }

    public static int efficiency(LivingEntity entity) {
        return level(entity, Enchantments.EFFICIENCY);
    }

    public static int fortune(LivingEntity entity) {
        return level(entity, Enchantments.FORTUNE);
    }

    public static int impaling(LivingEntity entity) {
        return level(entity, Enchantments.IMPALING);
    }
}
