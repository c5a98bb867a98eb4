/*
 * After a spawn egg is used on a mob to spawn a baby, passes the baby, the player and the egg to
 * ForgottenSpawns.fromEgg. When no baby is spawned, the returned Optional is empty and nothing
 * happens.
 */
package com.soldarel.mixin;

import com.soldarel.content.forgetting.ForgottenSpawns;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpawnEggItem.class)
public abstract class ForgottenEggOffspringMixin {

    @Inject(method = "spawnOffspringFromSpawnEgg", at = @At("RETURN"))
    private void soldarel$baby(
            Player player,
            Mob parent,
            EntityType<? extends Mob> type,
            ServerLevel level,
            Vec3 pos,
            ItemStack egg,
            CallbackInfoReturnable<Optional<Mob>> callback) {
        // The injection runs at every return of the method, so both the spawned and the empty
        // outcome reach this check.
        callback.getReturnValue().ifPresent(baby -> ForgottenSpawns.fromEgg(baby, player, egg));
    }
}
