/*
 * Defines a helmet on its own armor material with 1 defense, enchantability 15, leather equip
 * sound and leather repair, and no toughness or knockback resistance.
 */
package com.soldarel.content.amusement;

import com.soldarel.Soldarel;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

/** Leather helmet that always renders with the security hat texture. */
public final class SecurityHatItem extends ArmorItem {
    public static final ResourceLocation TEXTURE = Soldarel.id("textures/entity/security_hat.png");
    /**
     * The material is wrapped directly with Holder.direct rather than looked up in a registry, and
     * defines defense for the helmet type only.
     */
    private static final Holder<ArmorMaterial> MATERIAL = Holder.direct(new ArmorMaterial(
            Map.of(ArmorItem.Type.HELMET, 1), 15, SoundEvents.ARMOR_EQUIP_LEATHER,
            () -> Ingredient.of(Items.LEATHER), List.of(new ArmorMaterial.Layer(Soldarel.id("security_hat"))), 0.0F, 0.0F));

    /**
     * durability(28) is applied to the passed properties, so it replaces any durability the caller
     * set.
     */
    public SecurityHatItem(Item.Properties properties) { super(MATERIAL, ArmorItem.Type.HELMET, properties.durability(28)); }

    /**
     * Returns the same texture whatever the stack, wearer, slot, layer or model.
     */
    @Override public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) { return TEXTURE; }
}
