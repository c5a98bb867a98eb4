/*
 * Changes horses that carry a lassoed passenger. Bound passengers are placed at LassoManager's
 * rear seat instead of vanilla's rider spot. Control is kept away from bound riders, and on a
 * saddled horse it goes to an unbound player aboard.
 */
package com.soldarel.mixin;

import com.soldarel.content.lasso.LassoManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractHorse.class)
public abstract class LassoHorseMixin {
    /// Places a bound passenger on the rear seat and turns its body with the horse.
    @Inject(method = "positionRider", at = @At("HEAD"), cancellable = true)
    private void soldarel$rearSeat(Entity passenger, Entity.MoveFunction moveFunction, CallbackInfo ci) {
        // Unbound passengers keep vanilla placement.
        if (!LassoManager.isBound(passenger)) return;
        AbstractHorse horse = (AbstractHorse) (Object) this;
        Vec3 target = LassoManager.rearSeat(horse, passenger);
        Vec3 attached = passenger.getVehicleAttachmentPoint(horse);
        // Moves the passenger to the target minus its attachment offset, so its attachment point
        // sits on the seat: a target y of 70.5 with an offset y of 0.6 puts the passenger at 69.9.
        moveFunction.accept(passenger, target.x - attached.x, target.y - attached.y, target.z - attached.z);
        // Only body yaw follows the horse; head rotation is left alone.
        if (passenger instanceof LivingEntity living) living.yBodyRot = horse.yBodyRot;
        // Skips vanilla placement, which would otherwise overwrite the rear-seat position.
        ci.cancel();
    }

    /// With a rear passenger aboard, a free player rider controls a saddled horse, and a bound
    /// passenger never does.
    @Inject(method = "getControllingPassenger", at = @At("RETURN"), cancellable = true)
    private void soldarel$neverGiveCaptiveControl(CallbackInfoReturnable<LivingEntity> callback) {
        AbstractHorse horse = (AbstractHorse) (Object) this;
        // Horses without a rear passenger keep vanilla's choice.
        if (!LassoManager.hasRearPassenger(horse)) return;
        // The first unbound player in passenger order takes control.
        if (horse.isSaddled()) for (Entity passenger : horse.getPassengers())
            if (passenger instanceof Player player && !LassoManager.isBound(player)) { callback.setReturnValue(player); return; }
        // If no free player was found or the horse is unsaddled, a bound controller from vanilla
        // is cleared to null.
        if (callback.getReturnValue() != null && LassoManager.isBound(callback.getReturnValue())) callback.setReturnValue(null);
    }
}
