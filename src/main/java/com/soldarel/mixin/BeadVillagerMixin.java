/*
 * After every getOffers call on a merchant, passes the returned offer list to
 * PegboardVillagers.refresh, so each read of the trades goes through it first. Only real villagers
 * are handled; wandering traders and other merchants are skipped.
 */
package com.soldarel.mixin;

import com.soldarel.content.pegboard.PegboardVillagers;

import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractVillager.class)
public abstract class BeadVillagerMixin {

    @Inject(method = "getOffers", at = @At("RETURN"))
    private void soldarel$masterLast(CallbackInfoReturnable<MerchantOffers> callback) {
        if ((Object) this instanceof Villager villager) {
            PegboardVillagers.refresh(villager, callback.getReturnValue());
        }
    }
}
