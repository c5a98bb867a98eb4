/*
 * Defines the necklace as a single-stack, rare, chestplate-slot armor item backed by an inline
 * material with 1 defense, no toughness, no knockback resistance and no repair ingredient.
 * Enchantment checks defer to VerminNecklaceEnchantments, so its three extra enchantments are both
 * accepted and offered at the enchanting table. The worn model draws the stored texture instead of
 * the material layer.
 */
package com.soldarel.content.vermin;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.enchantment.Enchantment;

public class VerminNecklaceItem extends ArmorItem {
    /**
     * Default worn texture; subclasses can pass another through the protected constructor.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "soldarel", "textures/entity/silverfish_necklace_texture.png");

    /**
     * Arguments in order: defense per slot (chestplate only, 1 point), enchantability 0 (replaced
     * by getEnchantmentValue), equip sound, repair ingredient (none), one render layer, then
     * toughness and knockback resistance, both 0.
     */
    private static final Holder<ArmorMaterial> MATERIAL = Holder.direct(new ArmorMaterial(
            Map.of(Type.CHESTPLATE, 1),
            0,
            SoundEvents.ARMOR_EQUIP_CHAIN,
            () -> Ingredient.EMPTY,
            List.of(new ArmorMaterial.Layer(
                    ResourceLocation.fromNamespaceAndPath("soldarel", "silverfish_necklace"))),
            0.0F,
            0.0F));

    private final ResourceLocation texture;

    public VerminNecklaceItem(Properties properties) {
        this(properties, TEXTURE);
    }

    protected VerminNecklaceItem(Properties properties, ResourceLocation texture) {
        // stacksTo(1) and RARE are applied to whatever properties the caller passes, overriding
        // any stack size or rarity set there.
        super(MATERIAL, Type.CHESTPLATE, properties.stacksTo(1).rarity(Rarity.RARE));
        this.texture = texture;
    }

    public ResourceLocation texture() { return texture; }

    @Override
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        return VerminNecklaceEnchantments.supports(enchantment) || super.supportsEnchantment(stack, enchantment);
    }

    @Override
    public boolean isPrimaryItemFor(ItemStack stack, Holder<Enchantment> enchantment) {
        return VerminNecklaceEnchantments.supports(enchantment) || super.isPrimaryItemFor(stack, enchantment);
    }

    @Override
    public int getEnchantmentValue(ItemStack stack) {
        // Replaces the material's enchantability of 0, which would otherwise give the table
        // nothing to offer.
        return 10;
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        return stack.getCount() == 1;
    }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
                                            ArmorMaterial.Layer layer, boolean innerModel) {
        // Slot, layer and inner/outer model are ignored, so every part of the model uses the same
        // texture.
        return texture();
    }
}
