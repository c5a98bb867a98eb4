/*
 * A stronger whip variant with 5 attack and 5 sweep damage that adds kinetic energy to toy tops
 * through a copper-belt hook. On a baby living target, when the belt carries the Topification
 * enchantment, it charges that target through TopificationManager, scaled by the player's attack
 * strength, and reports the hit as handled. Other targets return false to the parent's hit
 * handling.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;

public class CopperBeltItem extends LeatherWhipItem {
    public CopperBeltItem(Item.Properties properties) {
        super(properties);
    }

    public static ItemAttributeModifiers createAttributes() {
        return LeatherWhipItem.createAttributes(5.0D);
    }

    @Override
    protected float getSweepDamage(ItemStack stack) {
        return 5.0F;
    }

    @Override
    protected void onHitTop(Player player, ItemStack stack, ToyTopEntity top, float strength) {
        top.addKineticFromCopperBelt(player, strength);
    }

    @Override
    protected boolean onHitLiving(Player player, ItemStack stack, LivingEntity living, boolean fullStrength) {
        // True only for a baby target when the belt has Topification.
        if (living.isBaby() && hasTopification(player, stack)) {
            TopificationManager.charge(living, player, player.getAttackStrengthScale(0.5F));
            return true;
        }
        return false;
    }

    private static boolean hasTopification(Player player, ItemStack stack) {
        if (player.level() instanceof ServerLevel level) {
            // On the server the enchantment is looked up by key and throws if it is not
            // registered; clients, lacking that check, accept any enchantment.
            Holder.Reference<Enchantment> holder = level.registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Soldarel.TOPIFICATION_ENCHANTMENT);
            return stack.getEnchantmentLevel(holder) > 0;
        }
        return stack.isEnchanted();
    }
}
