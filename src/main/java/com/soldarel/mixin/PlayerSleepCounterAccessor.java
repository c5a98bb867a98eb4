/*
 * Generates a setter for Player's private sleepCounter field, so callers can overwrite the
 * player's sleep timer.
 */
package com.soldarel.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Player.class)
public interface PlayerSleepCounterAccessor {
    @Accessor("sleepCounter")
    void soldarel$setSleepCounter(int sleepCounter);
}
