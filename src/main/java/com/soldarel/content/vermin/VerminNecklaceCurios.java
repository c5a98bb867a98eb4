/*
 * Searches the curios "necklace" slots for worn vermin necklaces and keeps a flat armor bonus for
 * one worn there. Each search keeps only non-cosmetic results in active slots, and an entity with
 * no curios inventory counts as wearing nothing. syncArmor adds a +1 armor modifier while a curios
 * slot holds a necklace and the chest slot doesn't, and removes it otherwise.
 */
package com.soldarel.content.vermin;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public final class VerminNecklaceCurios {
    /**
     * One fixed id, so each entity's single modifier can be found, replaced or removed.
     */
    private static final ResourceLocation ARMOR_ID = ResourceLocation.fromNamespaceAndPath(
            "soldarel", "silverfish_necklace_curios_armor");

    private VerminNecklaceCurios() { }

    public static boolean worn(LivingEntity entity) {
        return worn(entity, VerminNecklaceContent::isNecklace);
    }

    public static boolean endermiteWorn(LivingEntity entity) {
        return worn(entity, stack -> stack.getItem() instanceof EndermiteNecklaceItem);
    }

    public static int level(LivingEntity entity, Holder<Enchantment> enchantment) {
        // Gives the highest level among qualifying necklaces; levels 2 and 3 give 3, and none
        // gives 0.
        return CuriosApi.getCuriosInventory(entity).map(inventory -> inventory.findCurios("necklace").stream()
                .filter(VerminNecklaceCurios::visible)
                .filter(result -> inventory.isSlotActive("necklace", result.slotContext().index()))
                .filter(result -> VerminNecklaceContent.isNecklace(result.stack()))
                .mapToInt(result -> result.stack().getEnchantmentLevel(enchantment))
                .max().orElse(0)).orElse(0);
    }

    /**
     * False when no slot qualifies or the entity has no curios inventory.
     */
    private static boolean worn(LivingEntity entity, Predicate<ItemStack> predicate) {
        return CuriosApi.getCuriosInventory(entity).map(inventory -> inventory.findCurios("necklace").stream()
                .filter(VerminNecklaceCurios::visible)
                .filter(result -> inventory.isSlotActive("necklace", result.slotContext().index()))
                .anyMatch(result -> predicate.test(result.stack())))
                .orElse(false);
    }

    private static boolean visible(SlotResult result) {
        // Cosmetic slots are filtered out of every search.
        return !result.slotContext().cosmetic();
    }

    /**
     * Also requires the slot's visible flag and gives the lowest matching slot index, or -1 when
     * none matches.
     */
    public static int visibleIndex(LivingEntity entity) {
        return CuriosApi.getCuriosInventory(entity).map(inventory -> inventory.findCurios("necklace").stream()
                .filter(VerminNecklaceCurios::visible)
                .filter(result -> inventory.isSlotActive("necklace", result.slotContext().index()))
                .filter(result -> result.slotContext().visible())
                .filter(result -> VerminNecklaceContent.isNecklace(result.stack()))
                .mapToInt(result -> result.slotContext().index())
                .min().orElse(-1)).orElse(-1);
    }

    public static void syncArmor(LivingEntity entity) {
        // Runs only on the server; clients never get this modifier here.
        if (entity.level().isClientSide()) return;
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if (armor == null) return;
        // Needed only when the chest slot lacks a necklace but a curios slot holds one.
        boolean needed = !VerminNecklaceContent.isNecklace(entity.getItemBySlot(EquipmentSlot.CHEST))
                && worn(entity);
        AttributeModifier existing = armor.getModifier(ARMOR_ID);
        if (!needed) {
            if (existing != null) armor.removeModifier(ARMOR_ID);
        } else if (existing == null || existing.amount() != 1.0
                || existing.operation() != AttributeModifier.Operation.ADD_VALUE) {
            if (existing != null) armor.removeModifier(ARMOR_ID);
            // Transient, so it isn't saved with the entity; the next sync adds it again after
            // loading.
            armor.addTransientModifier(new AttributeModifier(ARMOR_ID, 1.0, AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
