/*
 * Runs when a creative-mode client sets an inventory slot to a portable projector. The server
 * first copies the PORTABLE_DATA of the matching projector already in the player's inventory onto
 * the incoming stack, and vanilla handling then continues. Stacks are matched by the token that
 * PortableProjectorData reads from each of them, and the first match wins. Without a token or a
 * match, the stack is left as sent.
 */
package com.soldarel.mixin;

import com.soldarel.content.projector.PortableProjectorData;
import com.soldarel.content.projector.ProjectorContent;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PortableProjectorCreativeMixin {
    @Shadow public ServerPlayer player;

    @Inject(method = "handleSetCreativeModeSlot(Lnet/minecraft/network/protocol/game/ServerboundSetCreativeModeSlotPacket;)V", at = @At("HEAD"))
    private void soldarel$keepDeviceContents(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
        // Returns on any thread other than the server's, so the inventory is read only on the
        // server thread, and only for creative players.
        if (!player.server.isSameThread() || !player.isCreative()) return;

        ItemStack incoming = packet.itemStack();
        if (!incoming.is(ProjectorContent.PORTABLE.get())) return;

        UUID token = PortableProjectorData.token(incoming);
        if (token == null) return;

        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack actual = player.getInventory().getItem(i);
            // Skips slots holding other items and projectors whose token differs or is missing.
            if (!actual.is(ProjectorContent.PORTABLE.get()) || !token.equals(PortableProjectorData.token(actual))) continue;

            CompoundTag data = actual.get(ProjectorContent.PORTABLE_DATA.get());
            // The data is copied so the two stacks do not share one tag. A match without data
            // still ends the search.
            if (data != null) incoming.set(ProjectorContent.PORTABLE_DATA.get(), data.copy());
            return;
        }
    }
}
