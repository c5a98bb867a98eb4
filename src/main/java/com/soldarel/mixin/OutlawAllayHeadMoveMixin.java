/*
 * Cancels Entity.move at its start for any entity that OutlawAllayHeads reports as pull-locked.
 */
package com.soldarel.mixin;

import com.soldarel.content.outlawallay.OutlawAllayHeads;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class OutlawAllayHeadMoveMixin {
    /**
     * The check ignores the mover type, so self-driven and external movement, such as pushes from
     * pistons or players, are all cancelled alike.
     */
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void soldarel$outlawHeadMove(MoverType type, Vec3 motion, CallbackInfo ci) {
        // Pull-locked entities do not move.
        if (OutlawAllayHeads.isPullLocked((Entity) (Object) this)) ci.cancel();
    }
}
