/*
 * Defines a helmet-only armor item whose material is built once in a static field: one protection
 * point for the helmet slot, leather as the repair ingredient, the leather equip sound, and zero
 * toughness and knockback resistance. The texture lookup ignores the stack, wearer, slot, layer
 * and inner flag, and returns one fixed hat texture.
 */
package com.soldarel.content.lasso;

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

/** Helmet-slot hat that always renders with its own fixed texture. */
public final class CowboyHatItem extends ArmorItem {
  private static final Holder<ArmorMaterial> MATERIAL = Holder.direct(new ArmorMaterial(
      Map.of(ArmorItem.Type.HELMET, 1), 15, SoundEvents.ARMOR_EQUIP_LEATHER,
      () -> Ingredient.of(Items.LEATHER), List.of(new ArmorMaterial.Layer(Soldarel.id("cowboy_hat"))), 0.0F, 0.0F));

  public CowboyHatItem(Item.Properties properties) {
    // Durability is set here, so any durability already on the passed properties is replaced by
    // 55.
    super(MATERIAL, ArmorItem.Type.HELMET, properties.durability(55));
  }

  @Override
  public ResourceLocation getArmorTexture(
      ItemStack stack,
      Entity entity,
      EquipmentSlot slot,
      ArmorMaterial.Layer layer,
      boolean inner) {
    return Soldarel.id("textures/entity/cowboy_hat.png");
  }
}
