/*
 * Reports each server-side opening of a sign text edit to SignDrawingEdits, passing the player,
 * the sign entity and whether the front side is edited.
 */
package com.soldarel.mixin;

import com.soldarel.content.pencil.SignDrawingEdits;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SignBlock.class)
public abstract class PencilSignBlockMixin {
	// Let the drawing side know a sign text edit was opened for this player.
	@Inject(method = "openTextEdit", at = @At("RETURN"))
	private void soldarel$openDrawing(Player player, SignBlockEntity sign, boolean front, CallbackInfo ci) {
		// The ServerPlayer check skips client-side players, so only the server records the edit,
		// and it runs after the vanilla method has finished.
		if (player instanceof ServerPlayer server) SignDrawingEdits.opened(server, sign, front);
	}
}
