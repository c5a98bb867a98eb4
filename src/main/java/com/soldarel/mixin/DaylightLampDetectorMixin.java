/*
 * Takes over the daylight detector's server-side signal update whenever lamp daylight reaches a
 * point just above the detector. In that case it sets the full-daylight power and skips vanilla's
 * sky-based calculation. Otherwise vanilla runs unchanged.
 */
package com.soldarel.mixin;

import com.soldarel.content.lightbulb.LightBulbEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Lets a Daylight Lamp drive the Daylight Detector to its full-daylight signal before that block computes
/// its signal from the real sky.
@Mixin(DaylightDetectorBlock.class)
public abstract class DaylightLampDetectorMixin {
    @Inject(method = "updateSignalStrength", at = @At("HEAD"), cancellable = true)
    private static void soldarel$artificialDaylight(BlockState state, Level level, BlockPos position, CallbackInfo callback) {
        // The probe point is 0.2 blocks above the block centre; the client never takes this path.
        if (level.isClientSide || !LightBulbEffects.daylightAt(level, position.getCenter().add(0, 0.2, 0))) return;
        // An inverted detector outputs 0 in full daylight and a normal one outputs 15.
        int power = state.getValue(DaylightDetectorBlock.INVERTED) ? 0 : 15;
        // Writes the block only when the power actually changes, avoiding needless client and
        // neighbour updates.
        if (state.getValue(DaylightDetectorBlock.POWER) != power) {
            level.setBlock(position, state.setValue(DaylightDetectorBlock.POWER, power), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
        // Cancels even when the power already matches, so vanilla cannot overwrite it with the
        // real sky value.
        callback.cancel();
    }
}
