/*
 * Adds the outlaw allay visit count for a position to the number of openers the container counter
 * reports, so the container behaves as though it were opened.
 */
package com.soldarel.mixin;

import com.soldarel.content.outlawallay.OutlawAllayContainerVisits;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A chest or barrel an outlaw allay just visited counts as opened for a moment. */
@Mixin(ContainerOpenersCounter.class)
public abstract class OutlawContainerVisitMixin {
    @Inject(method = "getOpenCount", at = @At("RETURN"), cancellable = true)
    private void soldarel$countAllayVisit(Level level, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        int visits = OutlawAllayContainerVisits.count(level, pos);
        // Only a positive count changes the result. For example, 2 players and 1 visit give 3,
        // while 0 visits leave the vanilla value as it was.
        if (visits > 0) cir.setReturnValue(cir.getReturnValueI() + visits);
    }
}
