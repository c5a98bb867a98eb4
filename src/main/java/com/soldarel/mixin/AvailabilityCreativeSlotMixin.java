/*
 * Runs at the start of the server's creative set-slot handler and cancels the packet when
 * AvailabilityEvents.creativeTransfer refuses the item.
 */
package com.soldarel.mixin;

import com.soldarel.AvailabilityEvents;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class AvailabilityCreativeSlotMixin {
    @Shadow public ServerPlayer player;

    /**
     * 创造模式放入物品栏（槽位 1–45）或丢出（负槽位）时检查物品开关。
     */
    @Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"), cancellable = true)
    private void soldarel$creativeAvailability(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
        int slot = packet.slotNum();
        // The vanilla handler first reschedules itself onto the server thread, so only that second
        // pass is checked. Survival players, slot 0 (the crafting result) and slots above 45 pass
        // untouched.
        if (!player.server.isSameThread() || !player.isCreative() || slot == 0 || slot > 45) return;
        // A drop passes null as the slot.
        if (!AvailabilityEvents.creativeTransfer(player, slot < 0 ? null : player.inventoryMenu.getSlot(slot), packet.itemStack())) {
            ci.cancel();
        }
    }
}
