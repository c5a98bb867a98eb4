/*
 * When a crossbow creates the projectile for an ammo stack that ZongziFishManager recognises as a
 * tamed-fish bucket, a ThrownTamedFishBucket holding that stack is returned in place of the
 * vanilla projectile.
 */
package com.soldarel.mixin;

import com.soldarel.content.ThrownTamedFishBucket;
import com.soldarel.content.ZongziFishManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A crossbow loaded with a tamed-fish bucket (see ProjectileWeaponItemMixin) shoots the bucket. */
@Mixin(CrossbowItem.class)
public abstract class TamedFishCrossbowMixin {
    @Inject(method = "createProjectile", at = @At("HEAD"), cancellable = true)
    private void soldarel$shootTamedFishBucket(Level level, LivingEntity shooter, ItemStack crossbow, ItemStack ammo,
            boolean critical, CallbackInfoReturnable<Projectile> cir) {
        if (ZongziFishManager.isTamedFishBucket(ammo)) {
            // Returning at HEAD skips vanilla projectile creation entirely. The rest of the
            // crossbow's firing code then launches whatever projectile is returned here.
            cir.setReturnValue(new ThrownTamedFishBucket(level, shooter, ammo));
        }
    }
}
