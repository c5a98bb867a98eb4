/*
 * Widens the held-ammo test for crossbows only, so stacks accepted by
 * ZongziFishManager.isTamedFishBucket count as loadable alongside the usual projectiles.
 */
package com.soldarel.mixin;

import com.soldarel.content.ZongziFishManager;

import java.util.function.Predicate;

import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ProjectileWeaponItem.class)
public abstract class ProjectileWeaponItemMixin {
    @Inject(method = "getSupportedHeldProjectiles(Lnet/minecraft/world/item/ItemStack;)Ljava/util/function/Predicate;", at = @At("RETURN"), cancellable = true)
    private void soldarel$allowTamedFishBucketAmmo(ItemStack weapon, CallbackInfoReturnable<Predicate<ItemStack>> cir) {
        // ProjectileWeaponItem is the shared parent class, and this check leaves the predicate of
        // every non-crossbow subclass untouched.
        if (!((Object) this instanceof CrossbowItem)) {
            return;
        }
        Predicate<ItemStack> original = cir.getReturnValue();
        // The injection runs at RETURN, so the vanilla predicate is kept and only OR-ed with the
        // bucket test.
        cir.setReturnValue(original.or(ZongziFishManager::isTamedFishBucket));
    }
}
