/*
 * Forwards only breaks of the light bulb item worn in the head slot to the light bulb event code,
 * passing along the entity that wore it.
 */
package com.soldarel.mixin;

import com.soldarel.content.lightbulb.LightBulbContent;
import com.soldarel.content.lightbulb.LightBulbEvents;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies the light bulb logic when a bulb worn on the head breaks. */
@Mixin(LivingEntity.class)
public abstract class LightBulbBreakMixin {

    /**
     * Injected at TAIL, so the normal break handling for the equipped item has already run before
     * the bulb logic is told.
     */
    @Inject(method = "onEquippedItemBroken", at = @At("TAIL"))
    private void soldarel$bulbBreak(Item item, EquipmentSlot slot, CallbackInfo ci) {
        // Both checks must hold, so a bulb breaking in another slot, or any other helmet breaking,
        // triggers nothing.
        if (slot == EquipmentSlot.HEAD && item == LightBulbContent.ITEM.get()) {
            LightBulbEvents.broken((LivingEntity) (Object) this);
        }
    }
}
