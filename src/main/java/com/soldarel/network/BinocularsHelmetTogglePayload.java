/*
 * Applies a client's request to open or close the binocular helmet worn in the head slot. The
 * one-field codec carries only the desired state. On the main thread the server checks that the
 * head item is a BinocularsHelmetItem, stores the state on the stack, triggers the server-side
 * effects and resends inventory contents.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;
import com.soldarel.content.BinocularsHelmetItem;
import com.soldarel.content.BinocularsHelmetServerEffects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BinocularsHelmetTogglePayload(boolean open) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BinocularsHelmetTogglePayload> TYPE = new CustomPacketPayload.Type<>(Soldarel.id("binoculars_helmet_toggle"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BinocularsHelmetTogglePayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.BOOL, BinocularsHelmetTogglePayload::open, BinocularsHelmetTogglePayload::new);

    @Override
    public CustomPacketPayload.Type<BinocularsHelmetTogglePayload> type() {
        return TYPE;
    }

    public static void handle(BinocularsHelmetTogglePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);

            // Any other head item, or a player that is not a ServerPlayer, leaves everything
            // untouched.
            if (!(helmet.getItem() instanceof BinocularsHelmetItem)) {
                return;
            }

            BinocularsHelmetItem.setOpen(helmet, payload.open());
            BinocularsHelmetServerEffects.onToggle(player, payload.open());
            // The inventory is marked changed and both the open container menu and the inventory
            // menu broadcast their changes, so the modified head stack is resent to the client
            // whichever screen is showing.
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            player.inventoryMenu.broadcastChanges();
        });
    }
}
