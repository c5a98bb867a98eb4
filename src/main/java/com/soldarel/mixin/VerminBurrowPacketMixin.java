/*
 * Drops a set of player input packets while VerminBurrow reports the player as active: hotbar
 * selection, container clicks and buttons, item use, player actions, entity interaction and
 * movement.
 */
package com.soldarel.mixin;

import com.soldarel.content.vermin.VerminBurrow;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class VerminBurrowPacketMixin {
    @Shadow public ServerPlayer player;

    @Inject(method = {
            "handleSetCarriedItem",
            "handleContainerClick",
            "handleContainerButtonClick",
            "handleUseItemOn",
            "handleUseItem",
            "handlePlayerAction",
            "handleInteract",
            "handleMovePlayer"
    }, at = @At("HEAD"), cancellable = true)
    private void soldarel$locked(CallbackInfo info) {
        // Vanilla handlers first run on the network thread only to re-queue themselves onto the
        // server thread. Skipping the check there lets the packet reach the server thread, where
        // the burrow state is read and the packet is dropped.
        if (player.server.isSameThread() && VerminBurrow.active(player)) info.cancel();
    }
}
