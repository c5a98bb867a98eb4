package com.soldarel.mixin;

import com.soldarel.content.lasso.LassoLeadDrag;
import com.soldarel.content.lasso.LassoManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class LassoEntityMovementMixin {
    /// A bound living entity that is not riding keeps only its vertical motion, unless a lead
    /// drag authorizes the move.
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 soldarel$boundMove(Vec3 movement) {
        Entity entity = (Entity) (Object) this;
        // Horizontal motion is zeroed but y is kept, so a bound entity still falls and lands.
        // Passengers are moved by their vehicle, and an authorized lead drag passes through whole.
        return entity instanceof LivingEntity && LassoManager.isBound(entity)
                && !entity.isPassenger() && !LassoLeadDrag.authorized(entity)
                ? new Vec3(0, movement.y, 0) : movement;
    }

    /// Lets a horse accept an extra passenger for the rear seat when the lasso rules allow it.
    @Inject(method = "canAddPassenger", at = @At("HEAD"), cancellable = true)
    private void soldarel$rearPassenger(Entity passenger, CallbackInfoReturnable<Boolean> ci) {
        // Only ever forces true. When the lasso rules decline, vanilla's own passenger check
        // decides.
        if ((Object) this instanceof AbstractHorse horse && LassoManager.acceptsRider(horse, passenger))
            ci.setReturnValue(true);
    }
}
