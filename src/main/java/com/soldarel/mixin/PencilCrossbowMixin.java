/*
 * Makes a crossbow fire a PencilBolt entity instead of the vanilla projectile whenever
 * PencilBolt.isAmmo accepts the loaded ammo stack.
 */
package com.soldarel.mixin;

import com.soldarel.content.pencil.PencilBolt;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CrossbowItem.class)
public abstract class PencilCrossbowMixin {
	@Inject(method = "createProjectile", at = @At("HEAD"), cancellable = true)
	private void soldarel$createPencilBolt(Level level, LivingEntity shooter, ItemStack crossbow, ItemStack ammo,
			boolean critical, CallbackInfoReturnable<Projectile> cir) {
		// Setting the return value at the method head skips vanilla projectile creation entirely;
		// other ammo falls through to vanilla unchanged.
		if (PencilBolt.isAmmo(ammo)) cir.setReturnValue(new PencilBolt(level, shooter, ammo));
	}
}
